/*
 * Runs Amazon in-app purchasing for an activity whose subclass supplies the SKU list. A null or
 * empty list turns off every Amazon call, and restore then returns false. onCreate registers one
 * listener, onStart asks for product data, and onResume asks for user data and past purchases. The
 * listener's callbacks arrive later and fill the user id, marketplace and product data fields that
 * purchaseAmazonItem checks before buying. Receipts from a new purchase and from restore both pass
 * through handleAmazonPurchase, which reports revocation, success or failure through overridable
 * hooks.
 */
package com.mobile.bizo.billing;

import android.os.Bundle;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.key.BatchActivity;

import java.util.Arrays;
import java.util.HashSet;


public abstract class AmazonBillingActivity extends BatchActivity {

	/**
	 * Set by any successful user-data, purchase or purchase-updates response, and cleared when a
	 * user-data request fails; while null, isAmazonProductAvailable refuses every purchase.
	 */
	private String amazonUserId;

	private String amazonMarketplace;

	/**
	 * Last product data response, stored whatever its status; null until the first response
	 * arrives.
	 */
	private ProductDataResponse productData;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registering here, before onStart and onResume send their requests, gives the responses a
		// listener to reach.
		if(isAmazonBillingEnabled()) {
			initAmazonBilling();
		}	
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(isAmazonBillingEnabled()) {
			PurchasingService.getUserData();
		}
		
		// Called without its own check, because restoreAmazonItemsAsync tests
		// isAmazonBillingEnabled itself.
		restoreAmazonItemsAsync();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		if(isAmazonBillingEnabled()) {			
			// The answer lands in onProductDataResponse; until then isAmazonProductAvailable
			// returns false for every SKU.
			PurchasingService.getProductData(new HashSet<String>(Arrays.asList(getAmazonSkus())));
		}
	}
	
	protected String[] getAmazonSkus() {
		// Returning null keeps Amazon billing off; subclasses override this to list their SKUs.
		return null;
	}
	
	protected void initAmazonBilling() {
		PurchasingService.registerListener(getApplicationContext(), new AmazonPurchasingListener());
	}
	
	protected boolean isAmazonBillingEnabled() {
		String[] skusList = getAmazonSkus();
		return skusList != null && skusList.length > 0;
	}
	
	protected boolean isAmazonProductAvailable(String sku) {
		// For example, a SKU listed in getProductData but also in getUnavailableSkus gives false,
		// as does any SKU asked for before a response has set the user id.
		final boolean productsAvailable = productData != null && productData.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL;
		final boolean userBoundToMarketplace = amazonUserId != null;
		return productsAvailable && userBoundToMarketplace 
				&& productData.getProductData().containsKey(sku) && !productData.getUnavailableSkus().contains(sku);
	}
	
	protected boolean isAppFromAmazonAppStore() {
	    String installer = getPackageManager().getInstallerPackageName(getPackageName());
	    // Installer names beginning with com.amazon count as the Amazon store; a null installer
	    // gives false.
	    return installer != null && installer.startsWith("com.amazon");
	}
	
	protected void onAmazonPurchaseFailed(String itemId) {
		showToastOnUI(getString(R.string.purchase_failed));
	}
	
	protected void onAmazonItemBought(String itemId, boolean restored) {
		String text = getString(R.string.purchase_successful) + " itemId=" + itemId +", restored=" + restored;
		showToastOnUI(text);
	}

	protected void onAmazonItemRevoked(String itemId, long revokeTime) {
		final String text = "Item has been revoked: " + itemId;
		showToastOnUI(text);
	}

	private void setProductData(ProductDataResponse productData) {
		this.productData = productData;
	}
	
	/**
	 * Accepts every receipt by default. When an override returns false, both the bought callback
	 * and the fulfillment notice are skipped.
	 */
	protected boolean verifyAmazonPurchase(Receipt receipt, UserData userData) {
		return true;
	}
	
	public void purchaseAmazonItem(String itemId) {
		if(isAmazonProductAvailable(itemId)) {
			// The outcome arrives asynchronously in onPurchaseResponse, not as a return value
			// here.
			PurchasingService.purchase(itemId);
		} else {
			onAmazonPurchaseFailed(itemId);
		}
	}

	public boolean restoreAmazonItemsAsync() {
		if(isAmazonBillingEnabled()) {
			PurchasingService.getPurchaseUpdates(false);
			return true;
		}
		return false;
	}

	/**
	 * initializing is passed on as the restored flag: true for receipts replayed by purchase
	 * updates, false for a fresh purchase.
	 */
	private void handleAmazonPurchase(final Receipt receipt, final UserData userData, boolean initializing) {
		try {
			if(receipt.isCanceled()) {
				// A missing cancel date falls back to the current time, so onAmazonItemRevoked
				// always gets a timestamp.
				long revokeTime = receipt.getCancelDate() != null ? receipt.getCancelDate().getTime() : System.currentTimeMillis();
				onAmazonItemRevoked(receipt.getSku(), revokeTime);
			} else {
				if(verifyAmazonPurchase(receipt, userData)) {
					onAmazonItemBought(receipt.getSku(), initializing);
					// Fulfillment is reported only after onAmazonItemBought returns. An exception
					// thrown by that hook therefore skips it and is reported as a failed purchase
					// by the catch below.
					PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
				}
			}
		} catch (Throwable e) {
			onAmazonPurchaseFailed(receipt.getSku());
		}		
	}



	/**
	 * Receives PurchasingService callbacks and stores user and product state on the enclosing
	 * activity.
	 */
	private class AmazonPurchasingListener implements PurchasingListener {

		private static final String LOG_TAG = "AmazonBillingPurchasingListener";
		
		@Override
		public void onProductDataResponse(final ProductDataResponse productDataResponse) {
			final ProductDataResponse.RequestStatus requestStatus = productDataResponse.getRequestStatus();
			Log.d(LOG_TAG, "onProductDataResponse: RequestStatus (" + requestStatus + ")");

			setProductData(productDataResponse);
		}

		@Override
		public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
			final String requestId = purchaseResponse.getRequestId().toString();
			final String userId = purchaseResponse.getUserData().getUserId();
			final PurchaseResponse.RequestStatus requestStatus = purchaseResponse.getRequestStatus();
			Log.d(LOG_TAG, "onPurchaseResponse: requestId (" + requestId + ") userId (" + userId + ") purchaseRequestStatus ("
					+ requestStatus + ")");

			switch (requestStatus) {
			case SUCCESSFUL:
				final Receipt receipt = purchaseResponse.getReceipt();
				amazonUserId = purchaseResponse.getUserData().getUserId();
				amazonMarketplace = purchaseResponse.getUserData().getMarketplace();
				
				Log.d(LOG_TAG, "onPurchaseResponse: receipt json:" + receipt.toJSON());
				handleAmazonPurchase(receipt, purchaseResponse.getUserData(), false);
				
				break;
			case ALREADY_PURCHASED:
				Log.i(LOG_TAG, "onPurchaseResponse: already purchased, you should "
						+ "verify the entitlement purchase on your side " + "and make sure the purchase was granted to customer");
				break;
			case INVALID_SKU:
				// Gracefully handle error. onProductDataResponse should have disabled buy button already.
				Log.d(LOG_TAG, "onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");
				break;
			case FAILED:
			case NOT_SUPPORTED:
				Log.d(LOG_TAG, "onPurchaseResponse: failed so remove purchase request from local storage");
				// Failed responses may come without a receipt
				final Receipt failedReceipt = purchaseResponse.getReceipt();
				// Overrides of onAmazonPurchaseFailed must accept a null itemId from this branch.
				onAmazonPurchaseFailed(failedReceipt != null ? failedReceipt.getSku() : null);
				break;
			default:
				break;
			}
		}

		@Override
		public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
			Log.d(LOG_TAG, "onPurchaseUpdatesResponse: requestId (" + purchaseUpdatesResponse.getRequestId()
					+ ") purchaseUpdatesResponseStatus (" + purchaseUpdatesResponse.getRequestStatus() + ") userId (" + purchaseUpdatesResponse.getUserData().getUserId() + ")");
			final PurchaseUpdatesResponse.RequestStatus requestStatus = purchaseUpdatesResponse.getRequestStatus();
			switch (requestStatus) {
			case SUCCESSFUL:
				amazonUserId = purchaseUpdatesResponse.getUserData().getUserId();
				amazonMarketplace = purchaseUpdatesResponse.getUserData().getMarketplace();
				
				for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
					// Passing true lets the hooks tell replayed receipts from new purchases.
					handleAmazonPurchase(receipt, purchaseUpdatesResponse.getUserData(), true);
				}

				// Receipts come in pages. false asks for updates after those already returned
				// rather than restarting, so paging continues until hasMore is false.
				if (purchaseUpdatesResponse.hasMore()) {
					PurchasingService.getPurchaseUpdates(false);
				}
				break;
			case FAILED:
			case NOT_SUPPORTED:
				Log.d(LOG_TAG, "onProductDataResponse: failed, should retry request");
				break;
			default:
				break;
			}
		}

		@Override
		public void onUserDataResponse(final UserDataResponse userDataResponse) {
			final UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();
			Log.d(LOG_TAG,
					"onGetUserDataResponse: requestId (" + userDataResponse.getRequestId() + ") userIdRequestStatus: " + status + ")");

			switch (status) {
			case SUCCESSFUL:
				Log.d(LOG_TAG, "onUserDataResponse: get user id (" + userDataResponse.getUserData().getUserId()
						+ ", marketplace (" + userDataResponse.getUserData().getMarketplace() + ") ");
				
				amazonUserId = userDataResponse.getUserData().getUserId();
				amazonMarketplace = userDataResponse.getUserData().getMarketplace();
				break;

			case FAILED:
			case NOT_SUPPORTED:
				Log.d(LOG_TAG, "onUserDataResponse failed, status code is " + status);
				// Clearing the id makes isAmazonProductAvailable reject purchases until a later
				// successful response sets it again.
				amazonUserId = null;
				amazonMarketplace = null;
				break;
			default:
				break;
			}
		}
	}
}
