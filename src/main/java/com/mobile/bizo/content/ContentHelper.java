/*
 * Schedules and tracks repeated content downloads for one helper id through WorkManager. The
 * helper parcels itself into each work request, so the worker rebuilds a copy with the same
 * factory, intervals, job id and listener; changes made after a request is built do not reach that
 * request. Each helper keeps its last download time and app version code in its own
 * SharedPreferences file. After each run, onDownloadFinished enqueues the next one-time request
 * under the class's work name, replacing any pending one.
 */
package com.mobile.bizo.content;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkRequest;
import androidx.work.impl.WorkManagerImpl;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.ParcelableUtil;
import com.mobile.bizo.common.Util;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class ContentHelper implements Parcelable {

	/**
	 * Rebuilds a helper from the fields written by writeToParcel; ContentDownloadingService uses
	 * it by default to decode its input.
	 */
	public static final Creator<ContentHelper> CREATOR = new Creator<ContentHelper>() {

        @Override
        public ContentHelper createFromParcel(Parcel parcel) {
            return new ContentHelper(parcel);
        }

        @Override
        public ContentHelper[] newArray(int size) {
            return new ContentHelper[size];
        }
    };

    @Override
	public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor field by field; a
        // new field has to go in at the same position in both.
        dest.writeInt(helperId);
		// The factory is Java-serialized, so its class must be Serializable and loadable when the
		// worker decodes it.
		dest.writeSerializable(this.managerFactory);
		dest.writeLong(this.successIntervalMs);
		dest.writeLong(this.failureIntervalMs);
		dest.writeInt(this.jobId);
		// A null listener is written as null and read back as null.
		dest.writeParcelable(this.dataListener, 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	protected ContentHelper(Parcel in) {
        this.helperId = in.readInt();
		this.managerFactory = (IContentDataManagerFactory)in.readSerializable();
		this.successIntervalMs = in.readLong();
		this.failureIntervalMs = in.readLong();
		this.jobId = in.readInt();
		// ContentDataListener's class loader is used to find the concrete listener class named in
		// the parcel.
		this.dataListener = in.readParcelable(ContentDataListener.class.getClassLoader());
	}

	//Time since the last app use after which downloads are skipped. null - disabled.
	public Long getStaleAfterMillis() {
		// 5 x 24 x 3600 x 1000 = 432,000,000 ms.
		long defaultStaleInDays = 5;
		return defaultStaleInDays * 24L * 3600L * 1000L;
	}
	
	public ContentDataListener getDataListener() {
		return this.dataListener;
	}
	public ConfigDataManager getConfigDataManager(Application app) {
		return this.managerFactory.createConfigDataManager(app);
	}
	protected Class<? extends ListenableWorker> getServiceClass() {
		return ContentDownloadingService.class;
	}
	protected String getWorkName() {
		// The class's canonical name keys both the unique work and its tag, so all helpers of one
		// class share one scheduled run whatever their helperId.
		return getClass().getCanonicalName();
	}
	public int getJobId() {
		return this.jobId;
	}
    protected int getLastSuccessAppVersionCode(Context context) {
        // Returns 0 when no successful download has been recorded.
        return getPreferences(context).getInt(this.KEY_LAST_SUCCESS_VERSION_CODE, 0);
    }
	/**
	 * A download is due only when the app was used within getStaleAfterMillis and at least
	 * successIntervalMs have passed since the last recorded success; the staleness check applies
	 * only when the application is an AppLibraryApp.
	 */
	public boolean shouldDownload(Context context) {
		long timestamp = System.currentTimeMillis();
		Long stale = getStaleAfterMillis();
		if (stale != null && context.getApplicationContext() instanceof AppLibraryApp) {
			AppLibraryApp app = (AppLibraryApp)context.getApplicationContext();
			Long lastUse = app.getLastAppUseMillis();
			// null: the app was never in the foreground, which counts as stale too.
			if (lastUse == null || timestamp - lastUse >= stale) {
				//App has not opened for more than STALE AGO
				return false;
			}
		}
		// With no recorded download the stored time defaults to 0, so the first check passes.
		// Example: with a 24 h interval, a success 10 h ago gives false and one 25 h ago gives
		// true.
		return timestamp - getPreferences(context).getLong(KEY_LAST_DOWNLOAD_TIME, 0) >= this.successIntervalMs;
	}
    protected void saveAppVersionCode(Context context) {
        getPreferences(context).edit().putInt(KEY_LAST_SUCCESS_VERSION_CODE, Util.getAppVersionCode(context)).commit();
    }
    public void saveLastDownloadTime(Context context, long timestamp) {
        getPreferences(context).edit().putLong(KEY_LAST_DOWNLOAD_TIME, timestamp).commit();
    }
	/**
	 * Success stores the time and the version code and schedules the next run after
	 * successIntervalMs (24 h by default); failure stores nothing and schedules it after
	 * failureIntervalMs (8 h by default).
	 */
	public void onDownloadFinished(Context context, boolean success) {
		long time = System.currentTimeMillis();
		long intervalMs = success ? this.successIntervalMs : this.failureIntervalMs;

		if (success) {
            saveLastDownloadTime(context, time);
            saveAppVersionCode(context);
        }
		// dispatch next job
		dispatchDownloadingJob(context, intervalMs, false);
	}
	public void setDataListener(ContentDataListener dataListener) {
		this.dataListener = dataListener;
	}
	public void setJobId(int jobId) {
		this.jobId = jobId;
	}
	public void setFailureIntervalMs(long failureIntervalMs) {
		this.failureIntervalMs = failureIntervalMs;
	}
	public void setSuccessIntervalMs(long successIntervalMs) {
		this.successIntervalMs = successIntervalMs;
	}
	public void startDownload(Context context) {
		startDownloadIfNeeded(context, false);
	}
	/**
	 * forceDownload does not skip the shouldDownload check; it only becomes the worker's
	 * disable-notification flag.
	 */
	public void startDownloadIfNeeded(Context context, boolean forceDownload) {
		startDownloadDelayed(context, forceDownload, 1000);
	}
	public void startDownloadDelayed(Context context, boolean forceDownload, long delay) {
		dispatchDownloadingJob(context, delay, forceDownload);
	}

    /**
     * The request carries this helper as a Base64 parcel so the worker can rebuild it, is tagged
     * with the work name and runs only when a network is connected.
     */
    protected WorkRequest.Builder buildWorkRequest(Context context, boolean forceDownload) {
        Data.Builder dataBuilder = new Data.Builder();
        // put this helper (encoded)
        dataBuilder.putString(
            ContentDownloadingService.KEY_CONTENT_HELPER,
            Base64.encodeToString(ParcelableUtil.marshall(this), Base64.DEFAULT)
        );
        // put the disableNotification flag for the manager
        dataBuilder.putBoolean(ContentDownloadingService.KEY_DISABLE_NOTIFICATION, forceDownload);
        Data data = dataBuilder.build();

        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(androidx.work.NetworkType.CONNECTED);
        Constraints constraints = constraintsBuilder.build();

        OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(getServiceClass()).setInputData(data);
        requestBuilder = requestBuilder.addTag(getWorkName());
        return requestBuilder.setConstraints(constraints);
    }

	protected boolean dispatchDownloadingJob(Context context, long delay, boolean forceDownload) {
        WorkRequest.Builder builder = this.buildWorkRequest(context, forceDownload);

        // Delays under 1000 ms are raised to 1000, so 0 becomes 1000 ms; larger delays such as 8 h
        // pass unchanged.
        builder.setInitialDelay(Math.max(1000L, delay), TimeUnit.MILLISECONDS);
        OneTimeWorkRequest workRequest = (OneTimeWorkRequest) builder.build();

        try {
            // REPLACE cancels any pending request with the same name, so a new dispatch, for
            // example from a receiver, replaces the scheduled run instead of adding a second one.
            WorkManagerImpl.getInstance(context).enqueueUniqueWork(getWorkName(), ExistingWorkPolicy.REPLACE, Collections.singletonList(workRequest));
            return true;
        } catch (IllegalStateException e) {
            Log.e("ContentHelper", getClass().getSimpleName() + ": dispatchDownloadingJob failed", e);
        }

        return false;
	}

	private SharedPreferences getPreferences(Context context) {
        // Each helperId gets its own file, e.g. id 3 uses contentPreferences_3.
        return context.getSharedPreferences(PREFERENCES_PREFIX + helperId, Context.MODE_PRIVATE);
	}

    public final static long DEFAULT_SUCCESS_INTERVAL_MS = 24L * 60L * 60L * 1000L; // 24h
    public final static long DEFAULT_FAILURE_INTERVAL_MS = 8L * 60L * 60L * 1000L; // 8h
    public final static int DEFAULT_JOB_ID = 123421;

	public final static String PREFERENCES_PREFIX = "contentPreferences_";

	public ContentHelper(int helperId, IContentDataManagerFactory managerFactory) {
		this.managerFactory = managerFactory;
        this.helperId = helperId;
	}

	/**
	 * Selects the preferences file and travels in the parcel.
	 */
	protected int helperId;

	private IContentDataManagerFactory managerFactory;
	private long successIntervalMs = DEFAULT_SUCCESS_INTERVAL_MS;
	private long failureIntervalMs = DEFAULT_FAILURE_INTERVAL_MS;
	private int jobId = DEFAULT_JOB_ID;
	private ContentDataListener dataListener;

    private static final long FORMAT_VERSION = 1;
    private static final String KEY_LAST_DOWNLOAD_TIME = "lastDownloadTime";
    private static final String KEY_LAST_SUCCESS_VERSION_CODE = "lastSuccessAppVersionCode";
}
