/*
 * WorkManager worker that runs one content download. It decodes the ContentHelper that
 * buildWorkRequest stored as a Base64 parcel in the input data, asks it whether a download is due,
 * and if so starts the ConfigDataManager's asynchronous download, passing the entries through the
 * helper's ContentDataListener. The returned future completes with Failure only when no usable
 * helper can be decoded. Every other path completes with Success and calls onDownloadFinished,
 * which schedules the next run.
 */
package com.mobile.bizo.content;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.BadParcelableException;
import android.os.Parcelable;
import android.util.Base64;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.ParcelableUtil;

import java.io.InvalidClassException;
import java.util.List;
import java.util.Map;

public class ContentDownloadingService extends ListenableWorker {

    public ContentDownloadingService(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        // The input data is read once here; startWork and extractContentHelper both use this copy.
        this.inputData = workerParams.getInputData();
    }

    protected String getLogTag() {
        return "ContentDownloadingService";
    }

    public static final String KEY_CONTENT_HELPER = "contentHelper",
            KEY_DISABLE_NOTIFICATION = "disableNotification";

    protected Data inputData;

    /**
     * A subclass that parcels a ContentHelper subclass overrides this, so that unmarshalling
     * builds the right type.
     */
    protected Parcelable.Creator<? extends ContentHelper> getCreator() {
        return ContentHelper.CREATOR;
    }

    /**
     * Returns null instead of throwing when the stored helper cannot be rebuilt, that is when
     * decoding fails with a class or parcel error or the helper's factory throws. Other runtime
     * exceptions from decoding are rethrown.
     */
    protected ContentHelper extractContentHelper(Data data) {
        ContentHelper helper = null;
        if (data != null) try {
            // A missing key decodes as an empty byte array, which goes to unmarshall like any
            // other value.
            helper = ParcelableUtil.unmarshall(Base64.decode(data.getString(KEY_CONTENT_HELPER) == null ? "" :
                data.getString(KEY_CONTENT_HELPER), Base64.DEFAULT), getCreator());
        } catch (RuntimeException e) {
            if (e.getCause() instanceof InvalidClassException
                    || e.getCause() instanceof ClassNotFoundException
                    || e instanceof BadParcelableException) {
                helper = null;
                Log.e(getLogTag(), "extractContentHelperFromExtras exception", e);
            } else throw e;
        }

        if (helper != null) try {
            // The created manager is discarded; this call only checks that the factory can build
            // one for this application.
            helper.getConfigDataManager((Application)getApplicationContext());
        } catch (Throwable e) {
            Log.e(getLogTag(), "extractContentHelperFromExtras exception", e);
            helper = null;
        }
        return helper;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public ListenableFuture<Result> startWork() {
        final Context appContext = getApplicationContext();
        final SettableFuture<ListenableWorker.Result> future = SettableFuture.create();

        final ContentHelper helper = extractContentHelper(inputData);
        // Without a helper no next run can be scheduled, since rescheduling goes through the
        // helper, so the work ends as a failure.
        if (helper == null) {
            Log.e(getLogTag(), "No ContentHelper in job's extras, aborting");
            future.set(new ListenableWorker.Result.Failure());
            return future;
        }

        final ConfigDataManager manager = helper.getConfigDataManager((Application)getApplicationContext());
        // The request's forceDownload value arrives here as the disable-notification flag; missing
        // data counts as false.
        manager.setDisableNotification(inputData != null && inputData.getBoolean(KEY_DISABLE_NOTIFICATION, false));

        // Not due: the work succeeds and, because onDownloadFinished(false) picks
        // failureIntervalMs, the next check comes after the failure interval.
        if (!helper.shouldDownload(appContext)) {
            future.set(new ListenableWorker.Result.Success());
            helper.onDownloadFinished(appContext, false);
        } else if (!manager.isDownloadInProgress()){
            final ContentDataListener dataListener = helper.getDataListener();
            manager.downloadConfigurationAsync(new ConfigDataManager.ConfigDataListener() {

                @Override
                public List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager m, List<Map<String, String>> list) {
                    Log.i("test", getLogTag() + " onConfigEntriesObtained");
                    if (dataListener != null) {
                        return dataListener.onEntriesObtained(getApplicationContext(), m, list);
                    }
                    return list;
                }

                @Override
                public void onConfigEntriesPersisted(ConfigDataManager m, List<Map<String, String>> list) {
                    Log.i("test", getLogTag() + " onConfigEntriesPersisted");
                    if (dataListener != null) {
                        dataListener.onEntriesPersisted(getApplicationContext(), m, list);
                    }
                    // Completes the work, then records the success time and version code and
                    // schedules the next run after successIntervalMs.
                    future.set(new ListenableWorker.Result.Success());
                    helper.onDownloadFinished(appContext, true);
                }

                @Override
                public void onConfigDownloadingFailed(ConfigDataManager m) {
                    Log.i("test", getLogTag() + " onConfigDownloadingFailed");
                    if (dataListener != null) {
                        dataListener.onDownloadingFailed(getApplicationContext(), m);
                    }
                    // A failed download still completes the work as Success, so WorkManager does
                    // not retry it; the next attempt comes from onDownloadFinished after
                    // failureIntervalMs.
                    future.set(new ListenableWorker.Result.Success());
                    helper.onDownloadFinished(appContext, false);
                }
            });
        } else {
            // A download is already running; this reschedules after the failure interval.
            future.set(new ListenableWorker.Result.Success());
            helper.onDownloadFinished(appContext, false);
        }

        return future;
    }
}
