/*
 * Receives the in-app purchases result. On success it adds them to the shared list and queries
 * subscription purchases through SubsPurchasesQueryListener, which completes the list.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.mobile.bizo.common.Log;

import java.util.List;

class PurchasesQueryListener implements PurchasesResponseListener {
    final BillingLibActivity activity;
    /**
     * The list created by queryPurchases. This listener and SubsPurchasesQueryListener both append
     * to it, in-app entries first.
     */
    final List purchases;
    final BillingLibActivity.PurchasesCallback callback;

    PurchasesQueryListener(BillingLibActivity activity, List purchases, BillingLibActivity.PurchasesCallback callback) {
        this.activity = activity;
        this.purchases = purchases;
        this.callback = callback;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchaseList) {
        // On a non-zero code, only a log entry is written; the subscription query and the callback
        // are both skipped.
        if (result.getResponseCode() == 0) {
            purchases.addAll(purchaseList);
            // Subscription purchases are queried after the in-app ones
            activity.billingClient.queryPurchasesAsync("subs", new SubsPurchasesQueryListener(this));
        } else {
            Log.e(BillingLibActivity.TAG, "Querying in app purchases has failed. " + result.getDebugMessage());
        }
    }
}
