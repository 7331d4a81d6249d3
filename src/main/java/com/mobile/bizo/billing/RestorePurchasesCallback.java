/*
 * After setup restores purchases, starts an inventory query for the configured SKUs and passes the
 * purchases on to RestoreInventoryCallback.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

class RestorePurchasesCallback implements BillingLibActivity.PurchasesCallback {
    final SetupFinishedRunnable runnable;

    RestorePurchasesCallback(SetupFinishedRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onPurchasesReceived(List<Purchase> purchases) {
        runnable.listener.activity.queryInventoryAsync(new RestoreInventoryCallback(this, purchases));
    }
}
