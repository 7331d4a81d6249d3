package com.mobile.bizo.eula;

import android.content.Context;

import com.mobile.bizo.common.Log;

/**
 * Checks that the running app is the build its EULA versions were issued for. The versions hold
 * encoded data; this build has no working decoder and no signing key to check against, so nothing
 * decodes and every check fails.
 */
public class EulaVerifier {
	private static final String TAG = "EulaVerifier";

	protected final Integer[] eulaVersions;

	public EulaVerifier(Integer[] eulaVersions) {
		this.eulaVersions = eulaVersions;
	}

	/**
	 * Runs the check; a failed check is logged.
	 */
	public void scheduleVerification(Context context) {
		if (!isSignatureValid(context)) {
			Log.w(TAG, "EULA verification failed");
		}
	}

	/**
	 * There is no key to check the app's signature against, so this is always false.
	 */
	public boolean isSignatureValid(Context context) {
		return false;
	}

	/**
	 * No working decoder: returns null.
	 */
	public String decode(Integer[] encoded) {
		return null;
	}
}
