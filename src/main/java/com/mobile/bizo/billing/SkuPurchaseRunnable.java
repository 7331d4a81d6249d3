/*
 * Launches the billing flow with the found details and any subscription update options. When no
 * details came back, it passes onLaunchPurchaseException a RuntimeException naming the SKU.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.SkuDetails;

class SkuPurchaseRunnable implements Runnable {
    final SkuLookupCallback lookup;
    final SkuDetails details;

    SkuPurchaseRunnable(SkuLookupCallback lookup, SkuDetails details) {
        this.lookup = lookup;
        this.details = details;
    }

    @Override
    public void run() {
        if(details != null) {
            lookup.activity.purchase(details, lookup.options);
        } else {
            lookup.activity.onLaunchPurchaseException(new RuntimeException("Sku details not found for sku=" + lookup.sku));
        }
    }
}
