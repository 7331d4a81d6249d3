/*
 * Carries an app id string in a persisted job tagged "V3.i" and, when run, calls the callback once
 * that extra is present.
 */
package jobs;

import android.os.Bundle;

import util.BundleUtils;

public class AppIdJob implements JobRunner {

    public static final int TYPE_ID = 0;
    private Callback callback;

    public interface Callback {

        void onReady();
    }

    public AppIdJob(Callback callback) {
        this.callback = callback;
    }

    public static JobInfo createJob(String str) {
        Bundle bundle = BundleUtils.bundleOf("appId", str);
        JobInfo jobInfo = new JobInfo("V3.i");
        jobInfo.setExtras(bundle).setPersisted(true).setPriority(4);
        return jobInfo;
    }

    @Override
    public int execute(Bundle bundle, JobCallback jobCallback) {
        // Only the presence of the extra is checked; its value is never passed to the callback,
        // and a missing one returns 1.
        if (bundle.getString("appId", null) == null) {
            return 1;
        }
        this.callback.onReady();
        return 0;
    }
}
