// Stand-in for the Google Play Billing Library (not served here): connects, owns nothing,
// and a purchase flow ends without a purchase.
// Results are delivered later on the main thread, as the library does.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * A billing client whose connection always succeeds. Its queries answer with empty lists, and
 * consume and acknowledge always answer ITEM_NOT_OWNED.
 */
public class BillingClient {

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_NOT_OWNED = 8;
    private static final int SERVICE_DISCONNECTED = -1;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    private BillingResult connectionResult() {
        return ready ? result(OK, "") : result(SERVICE_DISCONNECTED, "Service disconnected");
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onBillingSetupFinished(result(OK, ""));
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Ignores the params. A connected query returns an empty list, whereas the library returns
     * details of the requested SKUs.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final BillingResult queryResult = connectionResult();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(queryResult, new ArrayList<SkuDetails>());
            }
        });
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final BillingResult queryResult = connectionResult();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(queryResult, new ArrayList<Purchase>());
            }
        });
    }

    /**
     * The flow opens and the user leaves it without buying: the listener gets USER_CANCELED and
     * no purchases.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult launchResult = connectionResult();
        if (launchResult.getResponseCode() == OK && purchasesUpdatedListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    purchasesUpdatedListener.onPurchasesUpdated(result(USER_CANCELED, "User canceled"), null);
                }
            });
        }
        return launchResult;
    }

    /**
     * This method and acknowledgePurchase never check the connection, so every call gets
     * ITEM_NOT_OWNED. The library answers SERVICE_DISCONNECTED when not connected.
     */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(result(ITEM_NOT_OWNED, "Item not owned"), params.getPurchaseToken());
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result(ITEM_NOT_OWNED, "Item not owned"));
            }
        });
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even without a listener, unlike the library, which throws.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
