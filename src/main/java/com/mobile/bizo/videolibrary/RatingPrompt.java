/*
 * Decides whether to show the in-app rating prompt from thresholds read as Firebase remote values.
 * Usage must reach either the processed-movie count or the app-launch count, and enough time must
 * have passed since the prompt was last shown.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;

import com.mobile.bizo.common.FirebaseHelper;
import com.mobile.bizo.rating.InAppRatingManager;

public class RatingPrompt extends InAppRatingManager {
    
    public boolean shouldShowRating(Context context) {
        // Either count is enough on its own; if both thresholds are unset this returns false.
        if (!isProcessingCountReached(context) && !isLaunchCountReached(context)) return false;
        return isGapElapsed(context);
    }
    
    protected boolean isLaunchCountReached(Context context) {
        Long appLaunchCount = FirebaseHelper.getFCMLong(context, "rate_applaunch_count", null);
        if (appLaunchCount == null) return false;
        
        int launchCount = UsageManager.getAppLaunchCount(context);
        
        return launchCount >= appLaunchCount;
    }
    
    protected boolean isGapElapsed(Context context) {
        Double rateGapHours = FirebaseHelper.getFCMDouble(context, "rate_gap_hours", null);
        // Without a configured gap the prompt never shows, even once a count is reached.
        if (rateGapHours == null) return false;
        
        // Hours to milliseconds, e.g. 1.5 h gives 1.5 * 3,600,000 = 5,400,000 ms.
        long rateTimeGap = (long)(rateGapHours * 60 * 60 * 1000);
        
        long lastRateTime = getRateLastShownTime(context);
        long currentTime = System.currentTimeMillis();
        return lastRateTime + rateTimeGap <= currentTime;
    }
    
    protected boolean isProcessingCountReached(Context context) {
        Long rateProcessingCount = FirebaseHelper.getFCMLong(context, "rate_processing_count", null);
        if (rateProcessingCount == null) return false;
        
        int processedCount = UsageManager.getProcessedMoviesCount(context);
        
        return processedCount >= rateProcessingCount;
    }
}
