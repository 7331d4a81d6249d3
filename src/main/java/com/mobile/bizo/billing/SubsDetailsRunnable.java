/*
 * Final step of queryInventoryAsync, run on the UI thread. It adds the subscription details to the
 * map that already holds the in-app details, merges the map into the activity cache, and delivers
 * it to the callback.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.mobile.bizo.common.Log;

import java.util.List;

class SubsDetailsRunnable implements Runnable {
    final SubsDetailsListener listener;
    final BillingResult result;
    final List skus;

    SubsDetailsRunnable(SubsDetailsListener listener, BillingResult result, List skus) {
        this.listener = listener;
        this.result = result;
        this.skus = skus;
    }

    @Override
    public void run() {
        if (result != null && result.getResponseCode() == 0) {
            if (skus != null) {
                for (SkuDetails skuDetails : (List<SkuDetails>) skus) {
                    listener.skuDetails.put(skuDetails.getSku(), skuDetails);
                }
            }
        } else {
            Log.e(BillingLibActivity.TAG, "Querying subs items has failed. " + (result != null ? result.getDebugMessage() : "Unknown reason"));
        }

        // The cache is updated even when one or both queries failed, using whatever details were
        // found.
        listener.runnable.listener.activity.updateSkuDetailsMap(listener.skuDetails);

        if(listener.runnable.listener.callback != null) {
            // The error argument is null here; query failures show only in the log.
            listener.runnable.listener.callback.onInventoryReceived(listener.skuDetails, null);
        }
    }
}
