/*
 * Turns progress reports from the tempo-ramp processor into the job's shared progress, as the
 * reported total over the clip length, and ignores any report whose total is below the highest
 * seen.
 */
package com.mobile.bizo.fastmotion;

import com.google.android.exoplayer2.audio.TempoRampAudioProcessor;

class AudioProgressListener implements TempoRampAudioProcessor.ProgressListener {
    final AudioStretchJob job;
    private float maxProgress;

    AudioProgressListener(AudioStretchJob job) {
        this.job = job;
        maxProgress = 0;
    }

    @Override
    public void onProgress(float current, float total) {
        if (total >= maxProgress) {
            job.progress
                    .set(total / (job.endTime - job.startTime));
            maxProgress = total;
        }
    }
}
