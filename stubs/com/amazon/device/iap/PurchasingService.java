// Stand-in for the Amazon Appstore In-App Purchasing API (not served here): the user owns
// nothing, no product is available and a purchase ends without a receipt.
// Responses go to the registered listener later on the main thread.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class PurchasingService {

    private static final UserData LOCAL_USER = new UserData("local-user", "US");
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static PurchasingListener listener;

    private PurchasingService() {
    }

    /**
     * The context is ignored here, and the latest listener replaces any earlier one.
     */
    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /**
     * Without a registered listener the request gets no response at all.
     */
    private static void deliver(Runnable response) {
        if (listener != null) {
            mainHandler.post(response);
        }
    }

    public static RequestId getUserData() {
        final RequestId requestId = new RequestId();
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onUserDataResponse(new UserDataResponse(requestId, UserDataResponse.RequestStatus.SUCCESSFUL, LOCAL_USER));
            }
        });
        return requestId;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId requestId = new RequestId();
        final Set<String> unavailableSkus = new HashSet<String>(skus);
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onProductDataResponse(new ProductDataResponse(requestId, ProductDataResponse.RequestStatus.SUCCESSFUL,
                        new HashMap<String, Product>(), unavailableSkus));
            }
        });
        return requestId;
    }

    /**
     * reset is ignored; every call answers as if the user had no receipts.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId requestId = new RequestId();
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
                        LOCAL_USER, new ArrayList<Receipt>(), false));
            }
        });
        return requestId;
    }

    public static RequestId purchase(String sku) {
        final RequestId requestId = new RequestId();
        deliver(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseResponse(new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.FAILED, LOCAL_USER, null));
            }
        });
        return requestId;
    }

    /**
     * Empty body: nothing is recorded, while the real service reports the fulfillment result to
     * the Amazon Appstore.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
    }
}
