package com.mobile.bizo.fastmotion;

import android.net.Uri;

import com.google.android.exoplayer2.audio.n_2;

import T0.G_2;
import T0.N;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import o1.u;

/**
 * Runs one part's stretch on the main looper and reports through shared atomics: progress
 * fraction, duration at the end, finished flag and error. stretchAudioPart polls these from its
 * own thread.
 */
class AudioStretchJob implements Runnable {
    final SaveEditorTask task;
    final File outputDir;
    final float startTempo;
    final float endTempo;
    final float endTime;
    final float startTime;
    final File inputFile;
    final AtomicReference progress;
    final AtomicReference durationOut;
    final AtomicBoolean finished;
    final AtomicReference error;

    /**
     * endTime comes before startTime here; stretchAudioPart passes them in this order.
     */
    AudioStretchJob(SaveEditorTask task, File outputDir, float startTempo, float endTempo, float endTime, float startTime, File inputFile,
                    AtomicReference progress, AtomicReference durationOut, AtomicBoolean finished, AtomicReference error) {
        this.task = task;
        this.outputDir = outputDir;
        this.startTempo = startTempo;
        this.endTempo = endTempo;
        this.endTime = endTime;
        this.startTime = startTime;
        this.inputFile = inputFile;
        this.progress = progress;
        this.durationOut = durationOut;
        this.finished = finished;
        this.error = error;
    }

    @Override
    public void run() {
        final n_2 audioSink = new n_2(task.activity, outputDir);

        final float bitrateStretch;
        // When the part ramps by more than 0.01, both tempos handed on are scaled by 0.75; e.g. 2
        // and 3 become 1.5 and 2.25.
        if (Math.abs(startTempo - endTempo) > 0.01f) {
            bitrateStretch = 0.75f;
        } else {
            bitrateStretch = 1f;
        }

        audioSink.g(startTempo * bitrateStretch, endTempo * bitrateStretch, endTime
                - startTime);

        final N exoPlayer = new N.b_2(task.activity, audioSink).a();
        exoPlayer.v0(0f);
        exoPlayer.m0(new G_2(8f, 1f, false));
        exoPlayer.n(true);

        final E1.n_2 dataSourceFactory = new E1.n_2(task.activity, "-");
        final u mediaSource = new u.a_2(
                dataSourceFactory).a(Uri.fromFile(inputFile));
        audioSink.f(new AudioProgressListener(this));
        exoPlayer.E(new PlaybackListener(this, audioSink, exoPlayer));
        // run returns right away; completion and errors arrive through the listeners set above.
        exoPlayer.m(mediaSource);
    }
}
