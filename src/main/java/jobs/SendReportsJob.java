/*
 * Sends stored reports one at a time through the API client and reacts to each response. When the
 * client reports a positive delay, it schedules a delayed follow-up through the callback.
 * createJob tags the job "V3.k" with a "sendAll" flag that picks which repository query supplies
 * the reports. A 200 response passes the report to repository.r; any other code updates it with
 * k(3) and saves it with U. An IOException marks and saves every report in the list, then returns
 * 2.
 */
package jobs;

import android.os.Bundle;
import android.util.Log;

import com.google.gson.JsonObject;
import com.vungle.warren.VungleApiClient;
import com.vungle.warren.model.p;
import com.vungle.warren.persistence.DatabaseHelper;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import network.ApiResponse;

public class SendReportsJob implements JobRunner {

    public static final int TYPE_ID = 0;
    private com.vungle.warren.persistence.b_2 repository;
    private VungleApiClient apiClient;

    public SendReportsJob(com.vungle.warren.persistence.b_2 repository, VungleApiClient vungleApiClient) {
        this.repository = repository;
        this.apiClient = vungleApiClient;
    }

    /**
     * The 30000 interval with policy 1 gives backoffs of 30000, 60000 and 120000 from
     * JobInfo.nextBackoffMs.
     */
    public static JobInfo createJob(boolean z) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("sendAll", z);
        JobInfo jobInfo = new JobInfo("V3.k");
        jobInfo.setExtras(bundle).setPriority(5).setIntervalAndPolicy(30000L, 1);
        return jobInfo;
    }

    @Override
    public int execute(Bundle bundle, JobCallback jobCallback) {
        List<p> list;
        if (bundle.getBoolean("sendAll", false)) {
            list = (List) this.repository.Q().get();
        } else {
            list = (List) this.repository.R().get();
        }
        // A null result returns 1 before any request is sent; an empty list falls through and
        // returns 0.
        if (list == null) {
            return 1;
        }
        Iterator<p> it = list.iterator();
        while (true) {
            if (it.hasNext()) {
                p report = it.next();
                try {
                    ApiResponse<JsonObject> response = this.apiClient.q(report.n()).execute();
                    if (response.code() == 200) {
                        this.repository.r(report);
                    } else {
                        report.k(3);
                        this.repository.U(report);
                        // The delay read from the response decides whether to stop. A positive
                        // value schedules a new job without sendAll, delayed by that value, and
                        // ends this run with 1, leaving the rest of the reports unsent here. Zero
                        // or less moves on to the next report.
                        long l = this.apiClient.l(response);
                        if (l > 0) {
                            JobInfo createJob = createJob(false);
                            createJob.setMinLatency(l);
                            jobCallback.onSchedule(createJob);
                            return 1;
                        }
                    }
                } catch (DatabaseHelper.DBException | IOException e) {
                    if (e instanceof IOException) {
                        Log.d("V3.k", "SendReportsJob: IOEx");
                        // Walks the whole list from the start, including reports already handled
                        // earlier in this run.
                        Iterator<p> pending = list.iterator();
                        while (true) {
                            if (!pending.hasNext()) {
                                break;
                            }
                            p failedReport = pending.next();
                            failedReport.k(3);
                            try {
                                this.repository.U(failedReport);
                            } catch (DatabaseHelper.DBException unused) {
                                // A save failure here stops the marking loop and returns 1 instead
                                // of 2.
                                return 1;
                            }
                        }
                        Log.e("V3.k", Log.getStackTraceString(e));
                        return 2;
                    }
                    // A DBException while sending or saving a single report ends the run with 1
                    // and leaves the remaining reports untouched.
                    return 1;
                }
            } else {
                break;
            }
        }
        return 0;
    }
}
