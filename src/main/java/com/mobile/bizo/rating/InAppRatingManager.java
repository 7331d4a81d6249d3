/*
 * Wraps the Play in-app review API in two steps. prepareAsync asks for a ReviewInfo, and its
 * completion listener stores the result under reviewInfoLock, or null if the request failed.
 * launchRating runs the review flow only when a ReviewInfo is held, then clears it and saves the
 * launch time in private SharedPreferences. prepareAsync must therefore finish before launchRating
 * does anything, and each prepared ReviewInfo is used at most once. isPrepared reads the field
 * without taking the lock.
 */
package com.mobile.bizo.rating;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

public class InAppRatingManager {
    protected static final String PREFERENCES_NAME = "inapprating_preferences";
    protected static final String RATING_LAST_SHOWN_TIME_KEY = "inapprating_last_shown_time";

    protected ReviewInfo reviewInfo;
    protected final Object reviewInfoLock = new Object();

    /**
     * Runs on request completion. A failed request stores null, so it also discards any ReviewInfo
     * prepared earlier.
     */
    private void setReviewInfo(Task<ReviewInfo> reviewRequest) {
        synchronized(reviewInfoLock) {
            if (reviewRequest.isSuccessful()) {
                reviewInfo = reviewRequest.getResult();
            }
            else {
                reviewInfo = null;
            }
        }
    }

    protected SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME,Context.MODE_PRIVATE);
    }

    protected long getRateLastShownTime(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // Returns -1 when no launch has been recorded yet.
        return preferences.getLong(RATING_LAST_SHOWN_TIME_KEY, -1L);
    }

    public boolean isPrepared() {
        return reviewInfo != null;
    }

    public void launchRating(Activity activity) {
        synchronized(reviewInfoLock) {
            if (isPrepared()) {
                ReviewManager manager = ReviewManagerFactory.create(activity);
                final Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(completedTask -> {
                });
                // Clearing the field makes each prepared ReviewInfo single-use; another
                // prepareAsync is needed before the next launch.
                reviewInfo = null;
                updateRateLastShownTime(activity);
            }
        }
    }

    public void prepareAsync(Context context) {
        ReviewManager reviewManager = ReviewManagerFactory.create(context);
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(completedRequest -> setReviewInfo(completedRequest));
    }

    protected void updateRateLastShownTime(Context context) {
        SharedPreferences preferences = getPreferences(context);
        Editor editor = preferences.edit();
        editor.putLong(RATING_LAST_SHOWN_TIME_KEY, System.currentTimeMillis());
        // commit writes synchronously on the calling thread, so the time is stored before
        // launchRating returns.
        editor.commit();
    }
}
