package com.mobile.bizo.key;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.mobile.bizo.billing.BillingLibActivity;
import com.mobile.bizo.common.AsyncTaskHelper;

/**
 * Base activity that unlocks a feature with a batch unlock key typed by the user. The key is
 * checked by the licence server; failures go to the listener first and then to handleBatchError.
 */
public abstract class BatchActivity extends BillingLibActivity {
	public static final String BATCH_UNLOCK_DIALOG_TITLE = "Unlock";
	public static final String BATCH_UNLOCK_DIALOG_HINT = "Unlock key";
	public static final String BATCH_VERIFYING_MESSAGE = "Verifying the unlock key...";

	public enum FailReason {
		KEY_ERROR,
		SERVER_ERROR,
		CONNECTION_ERROR
	}

	public interface BatchUnlockListener {
		/**
		 * Returns true when the failure has been handled, otherwise handleBatchError reports it.
		 */
		public boolean onUnlockFailed(String unlockKey, FailReason reason);

		public void onUnlockSuccess(String unlockKey);

		public void onRestoreNeeded(String last4unlockKeyDigits);
	}

	private ProgressDialog batchProgressDialog;

	protected String getBatchKey() {
		return null;
	}

	protected boolean isBatchEnabled() {
		return getBatchKey() != null;
	}

	protected String getBatchVeryfingMessage() {
		return BATCH_VERIFYING_MESSAGE;
	}

	/**
	 * A key is well formed when it is made of letters, digits and dashes only.
	 */
	protected boolean isUnlockKeyMalformed(String unlockKey) {
		return unlockKey == null || !unlockKey.matches("[A-Za-z0-9-]+");
	}

	public void showBatchUnlockDialog(final boolean showVerifyingDialog, final BatchUnlockListener listener) {
		final EditText keyEditText = new EditText(this);
		keyEditText.setHint(BATCH_UNLOCK_DIALOG_HINT);
		new AlertDialog.Builder(this).setTitle(BATCH_UNLOCK_DIALOG_TITLE).setView(keyEditText)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						unlockWithBatchKey(keyEditText.getText().toString().trim(), showVerifyingDialog, listener);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * A malformed key fails at once; any other key is sent to the licence server.
	 */
	protected void unlockWithBatchKey(final String unlockKey, boolean showVerifyingDialog, final BatchUnlockListener listener) {
		if(isUnlockKeyMalformed(unlockKey)) {
			onBatchUnlockFailed(unlockKey, FailReason.KEY_ERROR, listener);
			return;
		}
		if(showVerifyingDialog) {
			batchProgressDialog = ProgressDialog.show(this, null, getBatchVeryfingMessage(), true, false);
		}
		AsyncTaskHelper.executeAsyncTaskParallel(new KeyModuleTask(getBatchKey(), unlockKey, "", new KeyModuleTask.KeyModuleListener() {
			@Override
			public void onKeyModuleResult(String unlockKey, KeyModuleTask.KeyModuleResult result) {
				if(batchProgressDialog != null) {
					batchProgressDialog.dismiss();
					batchProgressDialog = null;
				}
				if(result == KeyModuleTask.KeyModuleResult.UNLOCKED) {
					if(listener != null) {
						listener.onUnlockSuccess(unlockKey);
					}
				} else {
					onBatchUnlockFailed(unlockKey, FailReason.KEY_ERROR, listener);
				}
			}
		}));
	}

	private void onBatchUnlockFailed(String unlockKey, FailReason reason, BatchUnlockListener listener) {
		if(listener == null || !listener.onUnlockFailed(unlockKey, reason)) {
			handleBatchError(reason);
		}
	}

	protected void handleBatchError(FailReason reason) {
		switch(reason) {
			case KEY_ERROR:
				onBatchKeyError();
				break;
			case SERVER_ERROR:
				onBatchServerError();
				break;
			case CONNECTION_ERROR:
				onBatchConnectionError();
				break;
		}
	}

	protected void onBatchFeatureUnlocked(String featureId, boolean restored) {
	}

	protected void onBatchFeatureRestoreNeeded() {
	}

	protected void onBatchKeyError() {
	}

	protected void onBatchServerError() {
	}

	protected void onBatchConnectionError() {
	}
}
