/*
 * Callbacks given to a running job; SendReportsJob uses onSchedule for a delayed follow-up.
 */
package jobs;

public interface JobCallback {

    void onSchedule(JobInfo jobInfo);

    void onError(String str);
}
