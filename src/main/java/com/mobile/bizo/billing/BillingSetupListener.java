/*
 * Forwards the billing client's setup result to the UI thread as a SetupFinishedRunnable; a lost
 * connection is ignored, so nothing here reconnects.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

class BillingSetupListener implements BillingClientStateListener {
    final BillingLibActivity activity;

    BillingSetupListener(BillingLibActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBillingServiceDisconnected() {

    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        activity.runOnUiThread(new SetupFinishedRunnable(this, result));
    }
}
