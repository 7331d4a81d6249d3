package com.mobile.bizo.fastmotion;

import com.google.android.exoplayer2.audio.i_2;

/**
 * Turns the reported total into the job's progress fraction; e.g. 3 of a 6 s part gives 0.5.
 */
class AudioProgressListener implements i_2.b_2 {
    final AudioStretchJob job;
    private float maxProgress;

    AudioProgressListener(AudioStretchJob job) {
        this.job = job;
        maxProgress = 0;
    }

    @Override
    public void a(float current, float total) {
        // Totals below the highest seen are ignored, so progress never goes back.
        if (total >= maxProgress) {
            job.progress
                    .set(total / (job.endTime - job.startTime));
            maxProgress = total;
        }
    }
}
