/*
 * Calls onInventoryQueried with the fresh SKU details and the restored purchases, reaching the
 * activity through the callback chain back to BillingSetupListener.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.SkuDetails;

import java.util.HashMap;
import java.util.Map;

class RestoreInventoryRunnable implements Runnable {
    final RestoreInventoryCallback inventoryCallback;
    final Map skuDetails;

    RestoreInventoryRunnable(RestoreInventoryCallback inventoryCallback, Map skuDetails) {
        this.inventoryCallback = inventoryCallback;
        this.skuDetails = skuDetails;
    }

    @Override
    public void run() {
        // A null map, which means billing was not ready, becomes an empty one.
        Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
        if (skuDetails != null) {
            skuDetailsMap.putAll(skuDetails);
        }

        inventoryCallback.callback.runnable.listener.activity.onInventoryQueried(skuDetailsMap, inventoryCallback.purchases);
    }
}
