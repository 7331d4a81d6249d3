package com.mobile.bizo.key;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.mobile.bizo.common.AsyncTaskHelper;
import com.mobile.bizo.mail.MailActivity;

import java.util.List;

/**
 * Base activity that unlocks the app's items with an unlock key checked by the licence server.
 * Subclasses grant the items in the unlock hooks and may take over error reporting in
 * handleUnlockError.
 */
public abstract class KeyActivity extends MailActivity {
	public static final String KEY_UNLOCK_ERROR_TEXT = "The unlock key has been refused.";

	private ProgressDialog keyProgressDialog;

	/**
	 * Sends the key to the licence server in the background. A non-empty verifyingMessage is shown
	 * in a progress dialog until the answer comes.
	 */
	public void unlockWithKeyAsync(String appName, String unlockKey, String extraData, String verifyingMessage) {
		if(!TextUtils.isEmpty(verifyingMessage)) {
			keyProgressDialog = ProgressDialog.show(this, null, verifyingMessage, true, false);
		}
		AsyncTaskHelper.executeAsyncTaskParallel(new KeyModuleTask(appName, unlockKey, extraData, new KeyModuleTask.KeyModuleListener() {
			@Override
			public void onKeyModuleResult(String unlockKey, KeyModuleTask.KeyModuleResult result) {
				if(keyProgressDialog != null) {
					keyProgressDialog.dismiss();
					keyProgressDialog = null;
				}
				if(result == KeyModuleTask.KeyModuleResult.UNLOCKED) {
					unlockAllItems();
					onUnlockAllItems();
				} else if(!handleUnlockError(result)) {
					// Not handled by a subclass, so the default error is shown.
					Toast.makeText(KeyActivity.this, KEY_UNLOCK_ERROR_TEXT, Toast.LENGTH_LONG).show();
				}
			}
		}));
	}

	/**
	 * Returns true when the error has been reported by the subclass.
	 */
	protected boolean handleUnlockError(KeyModuleTask.KeyModuleResult result) {
		return false;
	}

	protected void unlockAllItems() {
	}

	protected void unlockSomeItems(List<Integer> removedPositions) {
	}

	protected void onUnlockAllItems() {
	}

	protected void onUnlockSomeItems() {
	}
}
