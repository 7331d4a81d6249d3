/*
 * Runs on the UI thread after the in-app details query. It builds a map keyed by SKU from the
 * in-app results, then starts the subscription details query, which adds to the same map. A failed
 * in-app query is logged and leaves the map empty, but the chain still goes on to the subscription
 * query.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.mobile.bizo.common.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class InAppDetailsRunnable implements Runnable {
    final InventoryQueryListener listener;
    final BillingResult result;
    final List skus;

    InAppDetailsRunnable(InventoryQueryListener listener, BillingResult result, List skus) {
        this.listener = listener;
        this.result = result;
        this.skus = skus;
    }

    @Override
    public void run() {
        Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
        // Code 0 is OK; a null result is treated as failure.
        if (result != null && result.getResponseCode() == 0) {
            if (skus != null) {
                for (SkuDetails skuDetails : (List<SkuDetails>) skus) {
                    skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                }
            }
        } else {
            Log.e(BillingLibActivity.TAG, "Querying in app items has failed. " + (result != null ? result.getDebugMessage() : "Unknown reason"));
        }

        // Readiness is checked again because the connection may have ended during the first query.
        // In that case the callback gets null and no details are cached.
        if(!listener.activity.isBillingReady()) {
            Log.e(BillingLibActivity.TAG, "QueryInventory: Billing not ready");

            if(listener.callback != null) {
                listener.callback.onInventoryReceived(null, "Billing not ready");
            }

            return;
        }

        // Query subscription details next, collecting into the same map
        SkuDetailsParams.Builder subsBuilder = SkuDetailsParams.newBuilder();
        subsBuilder.setType("subs");
        // listener.skus holds the subscription SKUs that were passed to queryInventoryAsync.
        subsBuilder.setSkusList(listener.skus);
        SkuDetailsParams subsParams = subsBuilder.build();

        listener.activity.billingClient.querySkuDetailsAsync(subsParams, new SubsDetailsListener(this, skuDetailsMap));
    }
}
