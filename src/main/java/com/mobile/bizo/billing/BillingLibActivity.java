/*
 * Runs in-app and subscription billing for an activity on the Play Billing client. initBilling
 * connects, a successful setup restores owned purchases, and purchaseItem or purchaseSubscription
 * launch a billing flow once SKU details are known. SKU details and subscription purchases are
 * cached in two synchronized maps that the listener classes fill from asynchronous responses, with
 * most follow-up work posted to the UI thread. Purchases from onPurchasesUpdated and from
 * restorePurchases go through handlePurchase, which verifies them, reports each SKU via
 * onItemBought, then consumes or acknowledges them. Calls that need the connection check
 * isBillingReady first and report failure through onLaunchPurchaseException or an empty or null
 * callback result.
 */
package com.mobile.bizo.billing;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.vending.billing.util.Security;
import com.mobile.bizo.common.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses configure it by overriding hooks. getBillingInAppSkus and getBillingSubsSkus name the
 * products to query, and isPurchaseConsumable chooses consume over acknowledge.
 * isBillingLibEnabled returning false routes init and purchases to the BillingActivity superclass,
 * and onInventoryQueried receives inventory results.
 */
public class BillingLibActivity extends BillingActivity implements PurchasesUpdatedListener {
    protected static final String TAG = "BillingLibActivity";

    /**
     * Null until initBilling runs with the library enabled. It is package-private so the listener
     * and runnable classes can issue follow-up queries on the same connection.
     */
    BillingClient billingClient;

    /**
     * Cache of SKU details keyed by SKU. updateSkuDetailsMap merges into it after each inventory
     * query, and it is never cleared. purchase(String, boolean, ...) reads it to skip a query, and
     * restorePurchases passes a copy of it to onInventoryQueried.
     */
    private Map<String,SkuDetails> skuDetailsMap = Collections.synchronizedMap(new HashMap<String, SkuDetails>());
    /**
     * Only updatePurchases writes here, and its one caller, SubsPurchasesQueryListener, passes the
     * subscription list, so this holds subscription purchases for updateSubscription to look up.
     * That call runs directly in the response listener, not through runOnUiThread.
     */
    private Map<String,Purchase> purchasesMap = Collections.synchronizedMap(new HashMap<String, Purchase>());

    /**
     * Both checks are needed: the client is null before initBilling or when the library is
     * disabled, and it is not ready until setup completes.
     */
    final boolean isBillingReady() {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * Indexes the purchase under every SKU from getSkus(), so a later purchase for the same key
     * replaces the earlier one. A null list is a no-op.
     */
    final void updatePurchases(List<Purchase> purchases) {
        if(purchases != null) {
            for(Purchase purchase : purchases) {
                for(String sku : purchase.getSkus()) {
                    purchasesMap.put(sku, purchase);
                }
            }
        }
    }

    /**
     * Existing keys are overwritten and nothing is removed, so the cache only grows across
     * queries.
     */
    final void updateSkuDetailsMap(Map<String, SkuDetails> detailsMap) {
        skuDetailsMap.putAll(detailsMap);
    }

    /**
     * The default is empty. The list feeds queryInventoryAsync(callback) and seeds the lookup set
     * in purchase(String, boolean, ...), as does the subscription list below.
     */
    protected List<String> getBillingInAppSkus() {
        return new ArrayList<>();
    }

    protected List<String> getBillingSubsSkus() {
        return new ArrayList<>();
    }

    /**
     * No-op hook. After a successful setup it fires twice: first from restorePurchases with a copy
     * of the cached details, which may be empty, then from RestoreInventoryRunnable with freshly
     * queried details. Each later restorePurchases call fires it once more.
     */
    protected void onInventoryQueried(Map<String,SkuDetails> skuDetailsMap, List<Purchase> purchases) {

    }

    /**
     * oldPurchase is false for purchases from onPurchasesUpdated and true for those found by
     * restorePurchases, so an owned item is reported again with true on every resume. Purchases
     * that fail the state check or verification get no callback at all.
     */
    protected void handlePurchase(Purchase purchase, boolean oldPurchase) {
        // State 1 is the library's PURCHASED value, so pending purchases are skipped here until a
        // later update or restore reports them as purchased.
        if(purchase.getPurchaseState() == 1 && verifyPurchase(purchase)) {
            for(String sku : purchase.getSkus()) {
                onItemBought(sku, oldPurchase);
            }

            // When the client is not ready, items are still reported as bought but nothing is
            // consumed or acknowledged. A later restorePurchases passes the same purchase through
            // here again.
            if(isBillingReady()) {
                // Consume or acknowledge purchase
                if(isPurchaseConsumable(purchase)) {
                    ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();
                    consumeParams.setPurchaseToken(purchase.getPurchaseToken());
                    final ConsumeParams consumeParamsObj = consumeParams.build();
                    billingClient.consumeAsync(consumeParamsObj, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult result, String token) {
                            // Response code 0 is the library's OK. Failures are only logged and
                            // not retried.
                            if(result.getResponseCode() != 0) {
                                Log.e(TAG, "ConsumePurchase: " + result.getDebugMessage());
                            }
                        }
                    });
                }
                else if(!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams.Builder acknowledgeParams = AcknowledgePurchaseParams.newBuilder();
                    acknowledgeParams.setPurchaseToken(purchase.getPurchaseToken());
                    final AcknowledgePurchaseParams acknowledgeParamsObj = acknowledgeParams.build();
                    billingClient.acknowledgePurchase(acknowledgeParamsObj, new AcknowledgePurchaseResponseListener() {

                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult result) {
                            // The failure is logged only while this purchase object still reads as
                            // unacknowledged.
                            if(result.getResponseCode() != 0 && !purchase.isAcknowledged()) {
                                Log.e(TAG, "AcknowledgePurchase: " + result.getDebugMessage());
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void initBilling() {
        if(!isBillingLibEnabled()) {
            super.initBilling();
            return;
        }

        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.enablePendingPurchases();
        builder.setListener(this);
        billingClient = builder.build();

        billingClient.startConnection(new BillingSetupListener(this));
    }

    @Override
    protected void onDestroy() {
        // endConnection failures are swallowed so super.onDestroy still runs.
        if (billingClient != null) {
            try {
                billingClient.endConnection();
            } catch (Throwable t) {
                // Ignore
            }
        }

        super.onDestroy();
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if(purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase, false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes ownership each time the activity resumes. If setup has not finished yet,
        // restorePurchases just logs and returns.
        if(isBillingLibEnabled()) {
            restorePurchases(null);
        }
    }

    /**
     * Resolves SKU details and launches the flow. subs decides which query type an uncached SKU is
     * added to. options carries subscription replacement data from updateSubscription and is null
     * for plain purchases.
     */
    protected void purchase(String sku, boolean subs, BillingFlowParams.SubscriptionUpdateParams options) {
        // SetupFinishedRunnable sets billingSupported from the setup result.
        if(!billingSupported) {
            onBillingNotSupported();
            return;
        }

        if(!isBillingReady()) {
            Log.e(TAG, "Purchase: Billing not ready");
            onLaunchPurchaseException(new RuntimeException("Billing not ready"));
            return;
        }

        SkuDetails skuDetails = skuDetailsMap != null ? skuDetailsMap.get(sku) : null;
        if(skuDetails != null) {
            purchase(skuDetails, options); // If we already got detail for this sku, try to purchase
        } else {
            // Example: with in-app list [a, b], subs list [s] and purchase("c", false), the
            // queries are in-app [a, b, c] and subs [s]. The sets drop a duplicate when the SKU is
            // already configured.
            Set<String> inAppSkus = new HashSet<>(getBillingInAppSkus());
            Set<String> subsSkus = new HashSet<>(getBillingSubsSkus());

            if(subs) {
                subsSkus.add(sku);
            } else {
                inAppSkus.add(sku);
            }

            // SkuLookupCallback picks this SKU out of the combined result and either launches the
            // flow or reports that its details were not found.
            queryInventoryAsync(new ArrayList<String>(inAppSkus), new ArrayList<String>(subsSkus), new SkuLookupCallback(this, sku, options));
        }
    }

    @Override
    public void purchaseItem(String sku) {
        // With the library disabled, the BillingActivity implementation handles the purchase.
        if(!isBillingLibEnabled()) {
            super.purchaseItem(sku);
            return;
        }

        purchase(sku, false, null);
    }

    @Override
    public void purchaseSubscription(String sku) {
        if(!isBillingLibEnabled()) {
            super.purchaseSubscription(sku);
            return;
        }

        purchase(sku, true, null);
    }

    /**
     * Returning false makes initBilling, purchaseItem and purchaseSubscription defer to
     * BillingActivity, and stops the restores in onResume.
     */
    protected boolean isBillingLibEnabled() {
        return true;
    }

    /**
     * Consumable purchases are consumed after onItemBought, so they can be bought again. Others
     * are acknowledged if not yet acknowledged.
     */
    protected boolean isPurchaseConsumable(Purchase purchase) {
        return false;
    }

    protected void queryInventoryAsync(final InventoryCallback callback) {
        queryInventoryAsync(getBillingInAppSkus(), getBillingSubsSkus(), callback);
    }

    /**
     * Collects in-app, then subscription, purchases into one list through PurchasesQueryListener
     * and SubsPurchasesQueryListener, and delivers it on the UI thread. If either query returns a
     * non-zero code, the callback is not called.
     */
    protected void queryPurchases(final PurchasesCallback callback) {
        final List<Purchase> purchases = new ArrayList<>();

        // When not ready, the callback gets the empty list at once on the calling thread.
        if(!isBillingReady()) {
            Log.e(TAG, "QueryPurchases: Billing not ready");

            if(callback != null) {
                callback.onPurchasesReceived(purchases);
            }

            return;
        }

        billingClient.queryPurchasesAsync("inapp", new PurchasesQueryListener(this, purchases, callback));
    }

    /**
     * Re-reports every owned purchase. It hands them with a copy of the cached details to
     * onInventoryQueried, passes each one through handlePurchase with oldPurchase true, then calls
     * callback with the same list.
     */
    public void restorePurchases(final PurchasesCallback callback) {
        // Unlike queryPurchases, this returns without calling the callback when billing is not
        // ready.
        if(!isBillingReady()) {
            Log.e(TAG, "RestorePurchases: Billing not ready");
            return;
        }

        queryPurchases(new PurchasesCallback() {
            @Override
            public void onPurchasesReceived(List<Purchase> purchases) {
                if(purchases != null) {
                    // The hook gets a copy, so changes it makes to the map do not reach the shared
                    // cache.
                    Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
                    if(BillingLibActivity.this.skuDetailsMap != null) {
                        skuDetailsMap.putAll(BillingLibActivity.this.skuDetailsMap);
                    }

                    onInventoryQueried(skuDetailsMap, purchases);

                    for(Purchase purchase : purchases) {
                        handlePurchase(purchase, true);
                    }

                    if(callback != null) {
                        callback.onPurchasesReceived(purchases);
                    }
                }
            }
        });

    }

    /**
     * Replaces the subscription bought as oldSku with newSku, taking the old purchase token from
     * purchasesMap. On a miss, the purchases are queried again, which refills purchasesMap through
     * updatePurchases, and the lookup is retried once before the failure is reported.
     */
    public void updateSubscription(final String oldSku, final String newSku, final int prorationMode) {
        if(!isBillingReady()) {
            Log.e(TAG, "Purchase: Billing not ready");
            onLaunchPurchaseException(new RuntimeException("Billing not ready"));
            return;
        }

        final Purchase purchase = purchasesMap.get(oldSku);
        if (purchase != null) {
            updateSubscription(purchase, newSku, prorationMode);
        } else {
            queryPurchases(new PurchasesCallback() {
                @Override
                public void onPurchasesReceived(List<Purchase> purchases) {
                    final Purchase purchase = purchasesMap.get(oldSku);
                    if(purchase != null) {
                        updateSubscription(purchase, newSku, prorationMode);
                    } else {
                        Log.e(TAG, "UpdateSubscription: not purchase found");
                        onLaunchPurchaseException(new RuntimeException("Purchased subscription not found"));
                    }
                }
            });
        }
    }

    public void updateSubscription(Purchase purchase, String newSku, int prorationMode) {
        BillingFlowParams.SubscriptionUpdateParams.Builder options = BillingFlowParams.SubscriptionUpdateParams.newBuilder();
        // The old purchase token and prorationMode replace the old subscription; newSku is then
        // bought as a subscription.
        options.setOldSkuPurchaseToken(purchase.getPurchaseToken());
        options.setReplaceSkusProrationMode(prorationMode);
        purchase(newSku, true, options.build());
    }

    /**
     * Both checks must pass. The signature over the original JSON must verify against
     * getBillingEncodedPublicKey, and Security must not report LVL emulation. On failure this logs
     * and returns false, and handlePurchase then ignores the purchase.
     */
    protected boolean verifyPurchase(Purchase purchase) {
        if (!Security.verifyPurchase(getBillingEncodedPublicKey(), purchase.getOriginalJson(), purchase.getSignature())) {
            Log.e(TAG, "VerifyPurchase: signature failed");
            return false;
        }

        if (Security.isLVLEmulationDetected(getBillingEncodedPublicKey(), purchase.getOriginalJson(), purchase.getSignature())) {
            Log.e(TAG, "VerifyPurchase: lvl emulation detected");
            return false;
        }

        return true;
    }

    /**
     * Launches the billing flow for known details. When options is present, the flow becomes a
     * subscription replacement.
     */
    protected void purchase(SkuDetails skuDetails, BillingFlowParams.SubscriptionUpdateParams options) {
        if(!isBillingReady()) {
            Log.e(TAG, "Purchase: Billing not ready");
            onLaunchPurchaseException(new RuntimeException("Billing not ready"));
            return;
        }

        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();

        builder.setSkuDetails(skuDetails);

        if(options != null) {
            builder.setSubscriptionUpdateParams(options);
        }

        BillingFlowParams flowParams = builder.build();
        // A zero code only means the flow started; the purchase itself arrives later through
        // onPurchasesUpdated.
        BillingResult result = billingClient.launchBillingFlow(this, flowParams);

        if(result.getResponseCode() != 0) {
            Log.e(TAG, "Launch purchasing flow has failed. " + result.getDebugMessage());
            onLaunchPurchaseException(new RuntimeException("Purchase flow failed, code=" + result.getResponseCode() + ", msg=" + result.getDebugMessage()));
        }
    }

    /**
     * Fetches in-app details, then subscription details, and merges both into one map. That map
     * updates the cache and reaches callback on the UI thread through InAppDetailsRunnable and
     * SubsDetailsRunnable.
     */
    protected void queryInventoryAsync(List<String> inAppSkus, List<String> subsSkus, final InventoryCallback callback) {
        if(!isBillingReady()) {
            Log.e(TAG, "QueryInventory: Billing not ready");

            if(callback != null) {
                callback.onInventoryReceived(null, "Billing not ready");
            }

            return;
        }

        // In-app details are queried first, subscription details follow in the listener
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setType("inapp");
        builder.setSkusList(inAppSkus);
        SkuDetailsParams inAppParams = builder.build();

        billingClient.querySkuDetailsAsync(inAppParams, new InventoryQueryListener(this, callback, subsSkus));
    }

    /**
     * skuDetailsMap is null with an error message when billing was not ready. Otherwise it holds
     * the details found and queryError is null, even if one of the queries failed.
     */
    interface InventoryCallback {
        void onInventoryReceived(Map<String,SkuDetails> skuDetailsMap, String queryError);
    }

    /**
     * Receives the combined list of in-app and subscription purchases.
     */
    interface PurchasesCallback {
        void onPurchasesReceived(List<Purchase> purchases);
    }
}
