/*
 * Runs one of four event or URL actions, chosen by an integer in the job's extras, and hands each
 * to an ActionHandler. createActionJob builds the JobInfo tagged "a", which JobCreatorImpl maps
 * back to this runner, and execute reads the same extra keys. When URLs are still left after
 * sending, execute writes them back into the extras and returns 2. Every other path returns 0.
 */
package jobs;

import android.os.Bundle;

import actions.ActionHandler;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class ActionJob implements JobRunner {

    public static final int TYPE_ID = 0;
    private final ActionHandler handler;

    public ActionJob(ActionHandler actionHandler) {
        this.handler = actionHandler;
    }

    /**
     * All three extras are stored whatever the action is. With a 2000 interval and policy 1,
     * JobInfo.nextBackoffMs yields 2000, then 4000, then 8000.
     */
    public static JobInfo createActionJob(int action, String body, String[] urls, int retryCount) {
        Bundle bundle = new Bundle();
        bundle.putInt("action_extra", action);
        bundle.putString("extra_body", body);
        bundle.putStringArray("extra_urls", urls);
        JobInfo jobInfo = new JobInfo("a");
        jobInfo.setPersisted(false).setExtras(bundle).setIntervalAndPolicy(2000L, 1).setRetryCount(retryCount).setPriority(5);
        return jobInfo;
    }

    @Override
    public int execute(Bundle bundle, JobCallback jobCallback) {
        String[] failedUrls;
        // A missing action extra reads as -1, which matches no branch and falls through to return
        // 0.
        int action = bundle.getInt("action_extra", -1);
        if (action == 0) {
            String string = bundle.getString("extra_body");
            // The body must parse to a JSON object, or getAsJsonObject throws before processEvent
            // is reached.
            JsonElement jsonElement = new Gson().fromJson(string, JsonElement.class);
            ActionHandler actionHandler = this.handler;
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            actionHandler.processEvent(jsonObject);
        } else if (action == 1) {
            String[] stringArray = bundle.getStringArray("extra_urls");
            // A null URL array, or a send that returns no failures, skips this block and returns
            // 0.
            if (!(stringArray == null || (failedUrls = this.handler.sendUrls(stringArray)).length == 0)) {
                // This overwrites the original list, so the next run of the same extras sends only
                // the failures.
                bundle.putStringArray("extra_urls", failedUrls);
                return 2;
            }
        } else if (action == 2) {
            String[] pendingUrls = this.handler.resendPendingUrls();
            if (pendingUrls.length != 0) {
                bundle.putStringArray("extra_urls", pendingUrls);
                return 2;
            }
        } else if (action == 3) {
            String[] urlsToStore = bundle.getStringArray("extra_urls");
            if (urlsToStore != null) {
                this.handler.storeUrls(urlsToStore);
            }
        }
        return 0;
    }
}
