/*
 * Runs the Flusher once per execution and always returns 0, ignoring both the extras and the
 * callback.
 */
package jobs;

import android.os.Bundle;

import flush.Flusher;

public class FlushJob implements JobRunner {

    public static final int TYPE_ID = 0;
    private Flusher flusher;

    public FlushJob(Flusher flusher) {
        this.flusher = flusher;
    }

    @Override
    public int execute(Bundle bundle, JobCallback jobCallback) {
        this.flusher.flush();
        return 0;
    }
}
