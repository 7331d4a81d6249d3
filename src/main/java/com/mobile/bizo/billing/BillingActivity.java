package com.mobile.bizo.billing;

import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.android.billingclient.api.BillingResult;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.key.KeyActivity;

import java.util.List;

public abstract class BillingActivity extends KeyActivity {

	protected static final int BILLING_REQUEST_CODE = 1527;
	protected static final String TAG = "BillingActivity";
	
	protected boolean billingSupported = false;
	protected IabHelper mHelper;
	
	private static class RestoreThreadGroup extends ThreadGroup {

		public RestoreThreadGroup(String name) {
			super(name);
		}
		
		/**
		 * Exceptions thrown on the restore worker are logged here.
		 */
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			Log.e(TAG, "restorePurchasesAsync failed with exception: ", e);
		}
		
	}
	
	private static class RestoreThread extends Thread {

		public RestoreThread(ThreadGroup group, Runnable runnable) {
			super(group, runnable);
		}
		
	}
	
	/**
	 * Billing is enabled when a public key is provided.
	 */
	protected boolean isBillingEnabled() {
		// The default key is null, so billing stays disabled unless a subclass overrides the key.
		return getBillingEncodedPublicKey() != null;
	}
	
	public boolean isPurchaseFlowInProgress() {
	   // This stays false until setup has succeeded, even if a helper exists.
	   return billingSupported && mHelper != null && mHelper.isPurchaseFlowAlreadyLaunched();
   }
	
	protected String getBillingEncodedPublicKey() {
		return null;
	}
	
	protected boolean isBillingRestoreNeeded() {
		return true;
	}
	
	/**
	 * Maps iab response codes to integer constants representing billing results
	 * @param iabResponseCode
	 * @return integer constants representing billing results. See {@link BillingResult} 
	 */
	protected int iabResponseCodeToBilling(int iabResponseCode) {
		switch (iabResponseCode) {
			case 0: return 0;
			case 1: return 1;
			case 2: return 2;
			case 3: return 3;
			case 4: return 4;
			case 5: return 5;
			case 6: return 6;
			case 7: return 7;
			case 8: return 8;
			default:
				// unknown case
				Log.w(TAG, "iabResponseCode not recognized: " + iabResponseCode);
				// Codes outside 0 to 8 fall back to 6 and are logged; codes 0 to 8 pass through
				// unchanged.
				return 6;
		}
	}
	
	/**
	 * Maps iab result object to BillingResult object
	 * @param iabResult - iab result to map to billing result
	 * @return mapped BillingResult object or null if iabResult is null.  
	 */
	protected BillingResult iabResultToBilling(IabResult iabResult) {
		if (iabResult == null) return null;
		
		String message = iabResult.getMessage();
		// A null message becomes an empty debug message.
		return BillingResult.newBuilder().setResponseCode(iabResponseCodeToBilling(iabResult.getResponse())).setDebugMessage(message != null ? message : "").build();	
	}
	
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {			
			if (result.isFailure()) {
				Log.i(TAG, "Error purchasing: " + result);
			} else {
				onItemBought(purchase.getSku(), false);
			}
		}
	};
	
	protected void initBilling() {
		mHelper = new IabHelper(this, getBillingEncodedPublicKey());
		
		mHelper.enableDebugLogging(false);
		
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				boolean success = result.isSuccess();
				if (!success) {
					Log.i(TAG, "Problem setting up in-app billing: " + result);
					billingSupported = false;
				} else {
					// The flag is set before the restore starts and before the callbacks run, so
					// both already see billing as supported.
					billingSupported = true;
					
					if(isBillingRestoreNeeded()) {
						restorePurchasesAsync();
					}
				}
				
				onBillingSetupFinished(success);
				// Both overloads are called on every setup result, the boolean one first, so a
				// subclass may override either one.
				onBillingSetupFinished(iabResultToBilling(result));
			}
		});
	}
	
	/**
	 * Called when setting in app billing is complete. 
	 */
	protected void onBillingSetupFinished(boolean success) {
		
	}
	
	/**
	 * Called when setting in app billing is complete. 
	 * @param billingResult - billing result with details and success/failure indicator 
	 */
	protected void onBillingSetupFinished(BillingResult billingResult) {
		
	}
	
	protected void onBillingNotSupported() {
		showToastOnUI(getString(R.string.billing_not_supported));
	}
	
	protected void onLaunchPurchaseException(Throwable t) {
		showToastOnUI(getString(R.string.purchase_exception));
	}
	
	protected void onItemBought(String itemId, boolean waitingInSharedPrefs) {
		showToastOnUI(getString(R.string.unlock_shared) + " itemId=" + itemId + ", restored=" + waitingInSharedPrefs);
	}

	/**
	 * This posts to the UI thread, so callbacks that run on other threads can call it.
	 */
	protected void showToastOnUI(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BillingActivity.this, message, Toast.LENGTH_LONG).show();
			}
		});	
	}
	
	protected void onInventoryQueried(Inventory inventory) {
		
	}
	
	/**
	 * Asynchronously fetches purchased items and triggers callback
	 * onItemBought for each fetched item. The query is started from a
	 * separate thread.
	 */
	protected void restorePurchasesAsync() {
		restorePurchasesAsync(false, null, null);
	}
	
	/**
	 * Asynchronously fetches purchased items and triggers callback
	 * onItemBought for each fetched item. The query is started from a
	 * separate thread.
	 * 
	 * @param queryItemDetails whether item details are queried too
	 * @param moreItems additional item skus to query
	 * @param moreSubsItems additional subscription skus to query
	 */
	protected void restorePurchasesAsync(final boolean queryItemDetails, final List<String> moreItems, final List<String> moreSubsItems) {
		
		// separate ThreadGroup so that uncaught exceptions of the worker thread get logged
		RestoreThreadGroup restoreTG = new RestoreThreadGroup("restorePurchasesThreadGroup");
		// The Handler binds to the calling thread's Looper, so this method must be called from a
		// thread that has one.
		final Handler handler = new Handler();
		new RestoreThread(restoreTG, new Runnable() {
			
			@Override
			public void run() {
				// If the helper is gone by the time the worker runs, nothing is restored and no
				// callback fires.
				if (mHelper == null) return;
				try {
					
					mHelper.queryInventoryAsync(queryItemDetails, moreItems, moreSubsItems, new IabHelper.QueryInventoryFinishedListener() {
						
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inv) {
							Log.i(TAG, "onQueryInventoryFinished");
							// Is it a failure?
							if (result.isFailure()) {
								Log.i(TAG, "Failed to query inventory: " + result);
								
								// On failure neither onInventoryQueried nor onItemBought is
								// called.
								return;
							} else {
								// call user implementation
								onInventoryQueried(inv);
								
								List<Purchase> purchases = inv.getAllPurchases();
								for (Purchase purchase : purchases) {
									// Restored purchases report true here, unlike new purchases,
									// which report false.
									onItemBought(purchase.getSku(), true);
								}
							}
						}
					}, handler);

				} catch (IabHelper.IabAsyncInProgressException e) {
					Log.e(TAG, "restorePurchasesAsync failed, async in progress", e);
				} catch (IllegalStateException ise) {
					Log.e(TAG, "restorePurchasesAsync failed, illegal state", ise);
				}
			}
		}).start();
	}
	
	public void purchaseItem(String sku) {
		if (billingSupported) {
			// When the helper is null, a flow is already running or the activity is finishing,
			// this returns with no callback at all.
			if (mHelper != null 
					&& !mHelper.isPurchaseFlowAlreadyLaunched()
					&& !BillingActivity.this.isFinishing()) {
				
				mHelper.flagEndAsync();

				try {
					mHelper.launchPurchaseFlow(this, sku, BILLING_REQUEST_CODE, mPurchaseFinishedListener);
				} catch (Throwable t) {					
					onLaunchPurchaseException(t);
				}
			}
		} else {
			onBillingNotSupported();
		}
	}
	
	public void purchaseSubscription(String sku) {
		if(billingSupported) {
			if(mHelper != null 
					&& !mHelper.isPurchaseFlowAlreadyLaunched()
					&& !BillingActivity.this.isFinishing()) {
				
				mHelper.flagEndAsync();
				
				try {
					mHelper.launchSubscriptionPurchaseFlow(this, sku, BILLING_REQUEST_CODE, mPurchaseFinishedListener);
				} catch (Throwable t) {					
					onLaunchPurchaseException(t);
				}
			}
		} else {
			onBillingNotSupported();
		}
	}

	/**
	 * Called when activity is destroyed. Disposes iab helper.
	 */
	@Override
	protected void onDestroy() {
		// Errors from dispose are swallowed so that super.onDestroy always runs.
		if (mHelper != null) try {
			mHelper.disposeWhenFinished();
		} catch (Throwable th) {
		}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result is forwarded to the superclass only when there is no helper or the helper did
		// not handle it.
		if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
