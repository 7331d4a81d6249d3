/*
 * Applies the setup result on the UI thread. billingSupported follows whether the response code is
 * 0, and on success a restore starts whose follow-up inventory query ends in onInventoryQueried.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingResult;
import com.mobile.bizo.common.Log;

class SetupFinishedRunnable implements Runnable {
    final BillingSetupListener listener;
    final BillingResult result;

    SetupFinishedRunnable(BillingSetupListener listener, BillingResult result) {
        this.listener = listener;
        this.result = result;
    }

    @Override
    public void run() {
        final boolean success = result.getResponseCode() == 0;

        if (!success) {
            Log.i(BillingLibActivity.TAG, "Problem setting up in-app billing: " + result.getDebugMessage());
            listener.activity.billingSupported = false;
        } else {
            listener.activity.billingSupported = true;
            listener.activity.restorePurchases(new RestorePurchasesCallback(this));
        }

        // Both overloads get the same outcome after the asynchronous restore has started but
        // before it completes.
        listener.activity.onBillingSetupFinished(success);
        listener.activity.onBillingSetupFinished(result);
    }
}
