package com.mobile.bizo.key;

import android.os.AsyncTask;

/**
 * Asks the licence server whether an unlock key unlocks an app, and reports the answer once on the
 * main thread. This build has no licence server to ask, so every key is refused.
 */
public class KeyModuleTask extends AsyncTask<Void, Void, KeyModuleTask.KeyModuleResult> {

	public enum KeyModuleResult {
		UNLOCKED,
		REFUSED
	}

	public interface KeyModuleListener {
		public void onKeyModuleResult(String unlockKey, KeyModuleResult result);
	}

	private final String appName;
	private final String unlockKey;
	private final String extraData;
	private KeyModuleListener listener;

	public KeyModuleTask(String appName, String unlockKey, String extraData, KeyModuleListener listener) {
		this.appName = appName;
		this.unlockKey = unlockKey;
		this.extraData = extraData;
		this.listener = listener;
	}

	@Override
	protected KeyModuleResult doInBackground(Void... params) {
		// No licence server answers for appName in this build, so the key is refused.
		return KeyModuleResult.REFUSED;
	}

	@Override
	protected void onPostExecute(KeyModuleResult result) {
		if(listener != null) {
			listener.onKeyModuleResult(unlockKey, result);
			listener = null;
		}
	}
}
