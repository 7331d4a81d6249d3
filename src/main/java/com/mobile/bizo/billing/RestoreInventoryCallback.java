/*
 * Last step of the restore after setup. It takes the inventory result and posts a
 * RestoreInventoryRunnable to the UI thread, so onInventoryQueried gets fresh details with the
 * purchases found earlier.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.SkuDetails;

import java.util.List;
import java.util.Map;

class RestoreInventoryCallback implements BillingLibActivity.InventoryCallback {
    final RestorePurchasesCallback callback;
    final List purchases;

    RestoreInventoryCallback(RestorePurchasesCallback callback, List purchases) {
        this.callback = callback;
        this.purchases = purchases;
    }

    @Override
    public void onInventoryReceived(Map<String, SkuDetails> skuDetails, String errorMessage) {
        callback.runnable.listener.activity.runOnUiThread(new RestoreInventoryRunnable(this, skuDetails));
    }
}
