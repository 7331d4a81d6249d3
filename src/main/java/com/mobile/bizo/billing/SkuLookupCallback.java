/*
 * Finishes a purchase that had no cached details. It picks the requested SKU out of the inventory
 * result and posts a SkuPurchaseRunnable to the UI thread.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;

import java.util.Map;

class SkuLookupCallback implements BillingLibActivity.InventoryCallback {
    final BillingLibActivity activity;
    final String sku;
    final BillingFlowParams.SubscriptionUpdateParams options;

    SkuLookupCallback(BillingLibActivity activity, String sku, BillingFlowParams.SubscriptionUpdateParams options) {
        this.activity = activity;
        this.sku = sku;
        this.options = options;
    }

    @Override
    public void onInventoryReceived(Map<String, SkuDetails> skuDetailsMap, String queryError) {
        // A null map, meaning billing was not ready, or a SKU the store did not return gives null
        // details, which are then reported as a failure.
        SkuDetails skuDetails = skuDetailsMap != null ? skuDetailsMap.get(sku) : null;
        activity.runOnUiThread(new SkuPurchaseRunnable(this, skuDetails));
    }
}
