/*
 * Receives the subscription SKU details response and hands it to the UI thread as a
 * SubsDetailsRunnable, together with the map that already holds the in-app details.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;
import java.util.Map;

class SubsDetailsListener implements SkuDetailsResponseListener {
    final InAppDetailsRunnable runnable;
    /**
     * The map started by InAppDetailsRunnable; SubsDetailsRunnable adds to it.
     */
    final Map skuDetails;

    SubsDetailsListener(InAppDetailsRunnable runnable, Map skuDetails) {
        this.runnable = runnable;
        this.skuDetails = skuDetails;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> detailsList) {
        runnable.listener.activity.runOnUiThread(new SubsDetailsRunnable(this, result, detailsList));
    }
}
