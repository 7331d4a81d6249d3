/*
 * Adds a newsletter sign-up dialog to an ad-hosting activity. A caller sets the dialog texts
 * through showMailDialog; the framework builds the dialog once in onCreateDialog and refreshes its
 * texts and positive-button handler in onPrepareDialog before each show. A valid address is sent
 * on a background thread as a GET request carrying the package name, the URL-encoded address, an
 * MD5 hash and the locale language, and the response body is read and discarded. A boolean in
 * private shared preferences is set when the user declines or a send succeeds, nothing here clears
 * it, and showMailDialogIfNotHidden checks it before showing. All user feedback goes through
 * toasts posted to the UI thread.
 */
package com.mobile.bizo.mail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.Toast;

import com.mobile.bizo.ads.AdsWindowActivity;
import com.mobile.bizo.common.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class MailActivity extends AdsWindowActivity {
	// MAIL DIALOG
	private static final String MAIL_PREFERENCES = "mail_preferences";
	private static final String MAIL_HIDE_KEY = "mail_dialog_hide";
	/**
	 * Id passed to showDialog; onCreateDialog and onPrepareDialog handle only this id and pass any
	 * other to the superclass, so a subclass must not reuse it.
	 */
	public static final int MAIL_DIALOG_ID = 1723948105;
	private AlertDialog mailDialog;
	private EditText mailEditText;
	/**
	 * These texts start at the defaults below and are overwritten by showMailDialog before each
	 * show; title, message and button labels are applied when the dialog is built or prepared,
	 * while the three toast texts are read at click or send time.
	 */
	private String title = MAIL_DIALOG_DEFAULT_TITLE;
	public static final String MAIL_DIALOG_DEFAULT_TITLE = "Newsletter";
	private String message = MAIL_DIALOG_DEFAULT_MESSAGE;
	public static final String MAIL_DIALOG_DEFAULT_MESSAGE = "If you want to receive information about our applications, please provide your email address.";
	private String positiveButtonText = MAIL_DIALOG_DEFAULT_POSITIVE_BUTTON;
	public static final String MAIL_DIALOG_DEFAULT_POSITIVE_BUTTON = "Subscribe";
	private String neutralButtonText = MAIL_DIALOG_DEFAULT_NEUTRAL_BUTTON;
	public static final String MAIL_DIALOG_DEFAULT_NEUTRAL_BUTTON = "Later";
	private String negativeButtonText = MAIL_DIALOG_DEFAULT_NEGATIVE_BUTTON;
	public static final String MAIL_DIALOG_DEFAULT_NEGATIVE_BUTTON = "No, thanks";
	private String invalidAddressText = MAIL_DIALOG_INVALID_ADDRESS;
	public static final String MAIL_DIALOG_INVALID_ADDRESS = "Email address seems to be invalid.";
	private String networkErrorText = MAIL_DIALOG_NETWORK_ERROR;
	public static final String MAIL_DIALOG_NETWORK_ERROR = "Network error while subscribing to newsletter. Check your Internet connection and try again.";
	private String successText = MAIL_DIALOG_SUCCESS;
	public static final String MAIL_DIALOG_SUCCESS = "Subscription has been successfully completed.";

	/**
	 * getHash joins these around the address before hashing, so changing either changes every hash
	 * sent.
	 */
	private static final String MAIL_KEY = "MAIL_KEY_PLACEHOLDER";
	private static final String APP_KEY = "APP_KEY_PLACEHOLDER";

	private String getAppName() {
		return getPackageName();
	}

	/**
	 * Hashes MAIL_KEY + address + APP_KEY (bytes in the platform default charset) with MD5 and
	 * returns lowercase hex, or null if MD5 is unavailable.
	 */
	private String getHash(String mailAddress) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e1) {
			return null;
		}
		md.update((MAIL_KEY + mailAddress + APP_KEY).getBytes());
		byte[] digest = md.digest();
		BigInteger bi = new BigInteger(1, digest);
		// The width is twice the digest length, 32 for MD5's 16 bytes, giving %032x; BigInteger(1,
		// ...) keeps the value non-negative and the zero padding keeps leading zeros, so a digest
		// starting 0x0a yields "0a..." and still 32 characters.
		String hashText = String.format("%0" + (digest.length << 1) + "x", bi);

		return hashText;
	}

	/**
	 * Loose check: the trimmed text must contain an @ and no whitespace, so " a@b " passes, "a
	 * b@c" fails and even a lone "@" passes; null is rejected.
	 */
	private boolean isMailAddressCorrect(Editable mailAddress) {
		if (mailAddress == null)
			return false;

		String correctedMailAddress = mailAddress.toString().trim();

		if (!correctedMailAddress.contains("@")) {
			return false;
		}

		Pattern pattern = Pattern.compile("\\s");
		Matcher matcher = pattern.matcher(correctedMailAddress);
		return !matcher.find();
	}

	private void onNetworkError() {
		showToast(networkErrorText);
	}

	/**
	 * Blocking call run on the worker thread from the positive button; returns true when the
	 * request completes, false after any exception, which is logged and shown as the network error
	 * toast. Only the address is URL-encoded; the other values go in as they are.
	 */
	private boolean sendMailAddress(String mailAddress) {
		try {
			String hashText = getHash(mailAddress);
			if (hashText != null) {
				String urlString = String.format("https://newsletter.example/emails/index.php?n=%s&k=%s&h=%s&j=%s", getAppName(), URLEncoder.encode(mailAddress, "UTF-8"), hashText, getLanguageForNewsletter());
				Log.d("test", "urlString=" + urlString);
				URL url = new URL(urlString);

				// Caps both connecting and reading at 9000 ms, so a stalled server ends in an
				// exception caught below instead of blocking the worker thread indefinitely.
				int timeoutValue = 9000;
				URLConnection localURLConnection = url.openConnection();
				localURLConnection.setConnectTimeout(timeoutValue);
				localURLConnection.setReadTimeout(timeoutValue);
				localURLConnection.connect();
				BufferedReader reader = new BufferedReader(new InputStreamReader(localURLConnection.getInputStream()));
				try {
					// Read the whole response so the request is completed
					while (reader.readLine() != null) {
					}
				} finally {
					reader.close();
				}
			}

			return true;
		} catch (Exception e) {
			Log.e("MailActivity", "Exception while sending email address: " + e);
			onNetworkError();
		}

		return false;
	}

	/**
	 * Sent with the request; the default locale's language code, such as "en". Protected so a
	 * subclass can send another value.
	 */
	protected String getLanguageForNewsletter() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Mode 0 is private; commit writes synchronously. Called on the UI thread by the negative
	 * button and on the worker thread after a successful send.
	 */
	private void setMailDialogHideFlag() {
		SharedPreferences prefs = getSharedPreferences(MAIL_PREFERENCES, 0);
		Editor prefEditor = prefs.edit();
		prefEditor.putBoolean(MAIL_HIDE_KEY, true);
		prefEditor.commit();
	}

	public boolean isMailDialogHideFlagSet() {
		SharedPreferences prefs = getSharedPreferences(MAIL_PREFERENCES, 0);
		return prefs.getBoolean(MAIL_HIDE_KEY, false);
	}

	/**
	 * Looks only at the active network, counting a connecting one as online; reachability of the
	 * server is found out only when sendMailAddress tries.
	 */
	protected boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		if (id == MAIL_DIALOG_ID) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			mailEditText = new EditText(this);
			builder.setView(mailEditText);
			// Built once per activity, and later shows reuse it. The positive listener is replaced
			// in onPrepareDialog before each show.
			mailDialog = builder.setTitle(title).setMessage(message).setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
				// Declining sets the hide flag so showMailDialogIfNotHidden returns false from
				// then on; the neutral button has no listener and only closes the dialog.
				public void onClick(DialogInterface dialog, int which) {
					setMailDialogHideFlag();
				}
			}).setNeutralButton(neutralButtonText, null).setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
				// Left empty; onPrepareDialog installs the real handler on the button so the dialog
				// can stay open on invalid input.
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create();
			return mailDialog;
		} else {
			return super.onCreateDialog(id, args);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		if (id == MAIL_DIALOG_ID) {
			// Texts are reapplied on every show because the dialog from the first show is reused
			// and showMailDialog may have changed them.
			mailDialog.setTitle(title);
			mailDialog.setMessage(message);
			mailDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(positiveButtonText);
			mailDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(negativeButtonText);
			mailDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setText(neutralButtonText);

			// Checks connectivity first, then the address; offline or invalid input only shows a
			// toast and leaves the dialog open, and only a valid address while online dismisses
			// it.
			mailDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!isOnline()) {
						onNetworkError();
					} else {
						final Editable text = mailEditText.getText();
						if (isMailAddressCorrect(text)) {
							// The send runs off the UI thread because it does blocking network
							// I/O; the dialog closes without waiting, and the hide flag and
							// success toast follow only if sendMailAddress returns true.
							new Thread(new Runnable() {
								@Override
								public void run() {
									if (sendMailAddress(text.toString().trim())) {
										setMailDialogHideFlag();
										showToast(successText);
									}
								}
							}).start();
							mailDialog.dismiss();
						} else {
							showToast(invalidAddressText);
						}
					}
				}
			});
		}

		super.onPrepareDialog(id, dialog, args);
	}

	/**
	 * The positive button handler is installed in onPrepareDialog, where the button already exists,
	 * so a dialog restored after recreation gets it too.
	 */
	public void showMailDialog(String title, String message, String positiveButtonText, String neutralButtonText, String negativeButtonText, String invalidAddressText, String networkErrorText, String successText) {
		this.title = title;
		this.message = message;
		this.positiveButtonText = positiveButtonText;
		this.neutralButtonText = neutralButtonText;
		this.negativeButtonText = negativeButtonText;
		this.invalidAddressText = invalidAddressText;
		this.networkErrorText = networkErrorText;
		this.successText = successText;

		showDialog(MAIL_DIALOG_ID);
	}

	/**
	 * Returns true when the dialog was requested, false when the hide flag is set and nothing is
	 * shown.
	 */
	public boolean showMailDialogIfNotHidden(String title, String message, String positiveButtonText, String neutralButtonText, String negativeButtonText, String invalidAddressText, String networkErrorText, String successText) {
		if (!isMailDialogHideFlagSet()) {
			showMailDialog(title, message, positiveButtonText, neutralButtonText, negativeButtonText, invalidAddressText, networkErrorText, successText);
			return true;
		}
		return false;
	}

	public boolean showMailDialogIfNotHidden() {
		return showMailDialogIfNotHidden(MAIL_DIALOG_DEFAULT_TITLE, MAIL_DIALOG_DEFAULT_MESSAGE, MAIL_DIALOG_DEFAULT_POSITIVE_BUTTON, MAIL_DIALOG_DEFAULT_NEUTRAL_BUTTON, MAIL_DIALOG_DEFAULT_NEGATIVE_BUTTON, MAIL_DIALOG_INVALID_ADDRESS, MAIL_DIALOG_NETWORK_ERROR, MAIL_DIALOG_SUCCESS);
	}

	public void showMailDialog() {
		showMailDialog(MAIL_DIALOG_DEFAULT_TITLE, MAIL_DIALOG_DEFAULT_MESSAGE, MAIL_DIALOG_DEFAULT_POSITIVE_BUTTON, MAIL_DIALOG_DEFAULT_NEUTRAL_BUTTON, MAIL_DIALOG_DEFAULT_NEGATIVE_BUTTON, MAIL_DIALOG_INVALID_ADDRESS, MAIL_DIALOG_NETWORK_ERROR, MAIL_DIALOG_SUCCESS);
	}

	/**
	 * The toast is posted to the UI thread so the worker thread started by the positive button can
	 * call this.
	 */
	private void showToast(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}
}
