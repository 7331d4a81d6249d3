/*
 * Second half of queryPurchases. On success it appends subscription purchases to the shared list,
 * records them in the activity's purchasesMap, and posts the callback to the UI thread.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.mobile.bizo.common.Log;

import java.util.List;

class SubsPurchasesQueryListener implements PurchasesResponseListener {
    final PurchasesQueryListener inAppListener;

    SubsPurchasesQueryListener(PurchasesQueryListener inAppListener) {
        this.inAppListener = inAppListener;
    }

    @Override
    public void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchaseList) {
        if (result.getResponseCode() == 0) {
            inAppListener.purchases.addAll(purchaseList);
            // Only subscription purchases are indexed by SKU, and these are what
            // updateSubscription looks up.
            inAppListener.activity.updatePurchases(purchaseList);

            // With no callback nothing is posted, but the list and purchasesMap are still updated.
            if(inAppListener.callback != null) {
                inAppListener.activity.runOnUiThread(new SubsPurchasesRunnable(this));
            }
        } else {
            Log.e(BillingLibActivity.TAG, "Querying sub purchases has failed. " + result.getDebugMessage());
        }
    }
}
