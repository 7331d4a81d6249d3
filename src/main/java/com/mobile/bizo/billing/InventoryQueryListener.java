/*
 * Receives the in-app SKU details response and hands it to the UI thread as an
 * InAppDetailsRunnable. It carries along the callback and the subscription SKUs needed for the
 * second query.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

class InventoryQueryListener implements SkuDetailsResponseListener {
    final BillingLibActivity activity;
    final BillingLibActivity.InventoryCallback callback;
    /**
     * Subscription SKUs, which stay unused until InAppDetailsRunnable queries them.
     */
    final List skus;

    InventoryQueryListener(BillingLibActivity activity, BillingLibActivity.InventoryCallback callback, List skus) {
        this.activity = activity;
        this.callback = callback;
        this.skus = skus;
    }

    @Override
    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> detailsList) {
        activity.runOnUiThread(new InAppDetailsRunnable(this, result, detailsList));
    }
}
