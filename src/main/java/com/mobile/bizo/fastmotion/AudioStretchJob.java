/*
 * Runs one audio stretch on the thread it is posted to. It builds a tempo-ramp audio sink that
 * writes into the output directory, then plays the input file muted through a player built on that
 * sink. Results go back only through the caller's atomics: AudioProgressListener fills progress,
 * and PlaybackListener fills duration, finished and error. run() returns right after prepare, so
 * the caller learns that the stretch is done only by polling finished or error.
 */
package com.mobile.bizo.fastmotion;

import android.net.Uri;

import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.TempoRampAudioSink;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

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
        final TempoRampAudioSink audioSink = new TempoRampAudioSink(task.getActivity(), outputDir);

        final float bitrateStretch;
        // A ramp whose two ends differ by more than 0.01 has both tempos scaled by 0.75, so a ramp
        // from 2 to 4 is set as 1.5 to 3. A flat tempo is passed unchanged.
        if (Math.abs(startTempo - endTempo) > 0.01f) {
            bitrateStretch = 0.75f;
        } else {
            bitrateStretch = 1f;
        }

        audioSink.setTempoRamp(startTempo * bitrateStretch, endTempo * bitrateStretch, endTime
                - startTime);

        final SimpleExoPlayer exoPlayer = new SimpleExoPlayer.Builder(task.getActivity(), audioSink).build();
        // The player is muted and asked for speed 8 with pitch 1, so the input is pushed through
        // the sink without being heard.
        exoPlayer.setVolume(0f);
        exoPlayer.setPlaybackParameters(new PlaybackParameters(8f, 1f));
        exoPlayer.setPlayWhenReady(true);

        final DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(task.getActivity(), "-");
        final ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(
                dataSourceFactory).createMediaSource(Uri.fromFile(inputFile));
        // Both listeners keep this job so they can write into its shared atomics.
        audioSink.setProgressListener(new AudioProgressListener(this));
        exoPlayer.addListener(new PlaybackListener(this, audioSink, exoPlayer));
        exoPlayer.prepare(mediaSource);
    }
}
