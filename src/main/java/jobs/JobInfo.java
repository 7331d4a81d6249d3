/*
 * Describes a job to schedule: its tag, extras, priority, persistence, retry count, minimum
 * latency and backoff settings. These are set through chained setters that return this.
 * nextBackoffMs keeps the current backoff in the object, so each call on the same instance
 * advances the delay.
 */
package jobs;

import android.os.Bundle;
import android.util.Log;

public class JobInfo implements Cloneable {

    /**
     * Defaults are empty extras, backoff policy 1, priority 2, not persisted, no retries, and a
     * zero interval, which turns backoff off.
     */
    private Bundle extras = new Bundle();
    private long intervalMs;
    private int backoffPolicy = 1;
    private int priority = 2;
    private boolean persisted;
    private int retryCount = 0;
    private final String tag;
    private long minLatency;
    private long backoffMs;

    public JobInfo(String str) {
        this.tag = str;
    }

    /**
     * Object.clone makes a shallow copy, so the copy shares the extras Bundle and keeps the
     * current backoff. Because the class is Cloneable, the catch branch that returns null is not
     * expected to run.
     */
    public JobInfo copy() {
        try {
            return (JobInfo) clone();
        } catch (CloneNotSupportedException e) {
            Log.e("JobInfo", Log.getStackTraceString(e));
            return null;
        }
    }

    public long getMinLatency() {
        return this.minLatency;
    }

    public Bundle getExtras() {
        return this.extras;
    }

    public String getTag() {
        return this.tag;
    }

    public int getPriority() {
        return this.priority;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public boolean isPersisted() {
        return this.persisted;
    }

    /**
     * With interval 2000 and policy 1, calls return 2000, 4000, 8000. With any other policy every
     * call returns 2000, and an interval of 0 always returns 0.
     */
    public long nextBackoffMs() {
        long j = this.intervalMs;
        if (j == 0) {
            return 0;
        }
        if (this.backoffMs == 0) {
            this.backoffMs = j;
        } else if (this.backoffPolicy == 1) {
            this.backoffMs *= 2;
        }
        return this.backoffMs;
    }

    public JobInfo setMinLatency(long j) {
        this.minLatency = j;
        return this;
    }

    public JobInfo setExtras(Bundle bundle) {
        this.extras = bundle;
        return this;
    }

    public JobInfo setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public JobInfo setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public JobInfo setIntervalAndPolicy(long j, int policy) {
        this.intervalMs = j;
        this.backoffPolicy = policy;
        return this;
    }

    public JobInfo setPersisted(boolean z) {
        this.persisted = z;
        return this;
    }
}
