/*
 * Delivers the combined in-app and subscription purchase list to the queryPurchases callback on
 * the UI thread.
 */
package com.mobile.bizo.billing;

class SubsPurchasesRunnable implements Runnable {
    final SubsPurchasesQueryListener listener;

    SubsPurchasesRunnable(SubsPurchasesQueryListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.inAppListener.callback.onPurchasesReceived(listener.inAppListener.purchases);
    }
}
