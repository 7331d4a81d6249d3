/*
 * Builds the JobRunner for a job tag by matching its prefix, and passes each runner the
 * dependencies it needs from the ones held here. The prefixes match the tags written by the create
 * methods, such as "V3.i" from AppIdJob.createJob, "V3.k" from SendReportsJob.createJob and "a"
 * from ActionJob.createActionJob. Because matching uses startsWith, a tag with extra characters
 * after a known prefix still resolves; for example, "V3.k1" yields a SendReportsJob.
 */
package jobs;

import android.text.TextUtils;

import actions.ActionHandler;
import com.vungle.warren.VungleApiClient;
import com.vungle.warren.q0_2;
import com.vungle.warren.tasks.UnknownTagException;
import flush.Flusher;
import queue.JobQueue;

public class JobCreatorImpl implements JobCreator {

    private final AppIdJob.Callback callback;
    private final VungleApiClient apiClient;
    private final ActionHandler actionHandler;
    private final JobQueue jobQueue;
    private final com.vungle.warren.persistence.b_2 repository;
    private final com.vungle.warren.c_2 vungleCore;
    private final q0_2 adStorage;
    private final Flusher flusher;

    public JobCreatorImpl(com.vungle.warren.persistence.b_2 repository, JobQueue jobQueue, VungleApiClient vungleApiClient, ActionHandler actionHandler, AppIdJob.Callback callback, com.vungle.warren.c_2 vungleCore, q0_2 adStorage, Flusher flusher) {
        this.repository = repository;
        this.jobQueue = jobQueue;
        this.callback = callback;
        this.apiClient = vungleApiClient;
        this.actionHandler = actionHandler;
        this.vungleCore = vungleCore;
        this.adStorage = adStorage;
        this.flusher = flusher;
    }

    /**
     * Each call builds a new runner instance, so no runner state carries over between jobs.
     */
    @Override
    public JobRunner create(String str) throws UnknownTagException {
        // Null or empty tags are rejected before any prefix test, so startsWith never runs on
        // null.
        if (TextUtils.isEmpty(str)) {
            throw new UnknownTagException("Job tag is null");
        }
        int appIdType = AppIdJob.TYPE_ID;
        if (str.startsWith("V3.i")) {
            return new AppIdJob(this.callback);
        }
        int adRequestType = AdRequestJob.TYPE_ID;
        if (str.startsWith("V3.d")) {
            return new AdRequestJob(this.vungleCore, this.adStorage);
        }
        int sendReportsType = SendReportsJob.TYPE_ID;
        if (str.startsWith("V3.k")) {
            return new SendReportsJob(this.repository, this.apiClient);
        }
        int storageType = Storage.TYPE_ID;
        if (str.startsWith("V3.c")) {
            return new Storage(this.jobQueue, this.repository, this.vungleCore);
        }
        int actionType = ActionJob.TYPE_ID;
        // The single-letter prefixes cannot collide with the "V3." tags tested above, because
        // those begin with "V".
        if (str.startsWith("a")) {
            return new ActionJob(this.actionHandler);
        }
        int flushType = FlushJob.TYPE_ID;
        if (str.startsWith("j")) {
            return new FlushJob(this.flusher);
        }
        int cleanupType = CleanupJob.TYPE_ID;
        // "V3.b" is tested last. A tag that matches none of the prefixes throws, with the tag
        // included in the message.
        if (!str.startsWith("V3.b")) {
            throw new UnknownTagException(StringHelpers.StringBuilderFactory.concat("Unknown Job Type ", str));
        }
        return new CleanupJob(this.apiClient, this.repository, this.vungleCore);
    }
}
