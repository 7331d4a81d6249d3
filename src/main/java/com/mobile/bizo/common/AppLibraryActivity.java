/*
 * Base activity that gathers and stores the user's consent and age choices, requests runtime
 * permissions through callbacks, and offers an upgrade dialog that can buy the full version or
 * unlock it with a key. The static helpers keep cookie, GDPR, personalized-ads, age and onboarding
 * state in one private SharedPreferences file, so other classes can read that state without an
 * activity instance. Dialogs are built by static factories and shown as managed dialogs by id: the
 * show methods call showDialog, onCreateDialog builds each dialog, and onPrepareDialog reapplies
 * the per-show settings. Each permission request stores its callback under a rotating request
 * code, and onRequestPermissionsResult removes and runs that callback. The consent flow through
 * the User Messaging Platform reports its outcome through a Util.Callback and records any failure
 * in a flag.
 */
package com.mobile.bizo.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.mobile.bizo.billing.AmazonBillingActivity;
import com.mobile.bizo.key.BatchActivity;
import com.mobile.bizo.key.KeyModuleTask;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.Snackbar.SnackbarDuration;
import com.nispok.snackbar.SnackbarManager;
import com.nispok.snackbar.enums.SnackbarType;
import com.nispok.snackbar.listeners.ActionClickListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class AppLibraryActivity extends AmazonBillingActivity {
	/**
	 * These ids must stay distinct from each other and from any id a subclass passes to
	 * showDialog, because onCreateDialog dispatches on them and hands every other id to super.
	 */
	protected static final int UPGRADE_TO_FULL_VERSION_DIALOG_ID = 48912421;
	protected static final int COOKIES_DIALOG_ID = 48912422;
	protected static final int GDPR_DIALOG_ID = 48912423;
	protected static final int USER_AGE_DIALOG_ID = 48912424;
	protected static final int AGE_TERMS_DIALOG_ID = 48912425;
	private static final int ONBOARDING_DIALOG_ID = 48912426;
	
	/**
	 * Bundle key for saved instance state; values stored under it survive recreation but not a
	 * fresh launch.
	 */
	private static final String RESTORE_UPGRADE_DIALOG_SAVE_KEY = "restoreUpgradeDialog";
	private static final String RESTORE_SELECTED_USER_AGE_POSITION_SAVE_KEY = "restoreSelectedUserAgePosition";
	/**
	 * The preference file name and keys below address values already stored on devices, so
	 * renaming any of them makes the stored choices read as their defaults (false, or no age).
	 */
	private static final String COOKIES_PREFERENCES_NAME = "CookiesPreferences";
	private static final String COOKIES_ACCEPTED_KEY = "Accepted";
	private static final String USER_AGE_SAVE_KEY = "userAge";
	private static final String GDPR_ACCEPTED_KEY = "gdprAccepted";
	private static final String PERSONALIZED_ADS_ACCEPTED_KEY = "personalizedAdsAccepted";
	private static final String ONBOARDING_SHOWED_KEY = "onboardingShowed";
	private static final String GDPR_ONLY_TOS_KEY = "gdprOnlyToS";
	private static final String USER_AGE_ARGS_CANCELABLE = "cancelable";
	private static final String USER_AGE_ARGS_SELECTION = "selection";
	/**
	 * Set when a key unlock fails and a fallback retry starts; handleUnlockError consumes it once
	 * and then clears it.
	 */
	protected BatchActivity.FailReason batchUnlockFailReason;
	protected AlertDialog upgradeDialog;
	/**
	 * Assigned only in onCreateDialog, so it stays null until the onboarding dialog is first
	 * shown; onStart and onStop check for that.
	 */
	private OnboardingDialog onboardingDialog;
	/**
	 * Set by either consent error path and never reset here, so it stays true for the rest of this
	 * activity instance.
	 */
	private boolean umpErrorHappened = false;
	/**
	 * Index into UserAge.values() of the row picked in the age dialog, or -1 for none; saved in
	 * onSaveInstanceState and read back in onCreate so a pick survives recreation.
	 */
	protected int selectedUserAgePosition = -1;
	/**
	 * Cycles through 0 to MAX_PERMISSION_REQUEST_CODE - 1; see requestPermissions.
	 */
	private int nextPermissionRequestCode = 0;
	private static final int MAX_PERMISSION_REQUEST_CODE = 1024;
	/**
	 * Pending permission callbacks keyed by request code; an entry is removed when its result
	 * arrives.
	 */
	private Map<Integer, PermissionCallback> permissionCallbacks = new HashMap<Integer, AppLibraryActivity.PermissionCallback>();
	
	/**
	 * Two-letter codes compared against the lowercased telephony country in isCookiesRequired.
	 */
	public static final String[] EU_COUNTRIES = new String[] { "at", "be", "bg", "hr", "cy", "cz", "dk", "fr", "de", "gr", "hu", "ie", "it", "lv", "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se", "gb" };

	private static SharedPreferences getCookiesPreferences(Context context) {
		return context.getSharedPreferences(COOKIES_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The age is stored by enum name; a missing value or a name no longer in UserAge makes valueOf
	 * throw, so null here means the user must be asked again.
	 */
	public static UserAge getUserAge(Context context) {
		try {
			return UserAge.valueOf(getCookiesPreferences(context).getString(USER_AGE_SAVE_KEY, ""));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static boolean isUserAdult(Context context) {
		UserAge age = getUserAge(context);
		return age != null && age.isAdult();
	}
	
	public static boolean isCookiesAccepted(Context context) {
		return getCookiesPreferences(context).getBoolean(COOKIES_ACCEPTED_KEY, false);
	}

	/**
	 * An unknown country (null) counts as required, so consent is asked rather than skipped;
	 * otherwise the code is lowercased with Locale.US to match the list, e.g. "DE" becomes "de"
	 * and matches.
	 */
	public static boolean isCookiesRequired(Context context) {
		String country = LocaleHelper.getUserCountryFromTelephony(context);
		if (country == null) {
			return true;
		}
		return Arrays.asList(AppLibraryActivity.EU_COUNTRIES).contains(country.toLowerCase(Locale.US));
	}
	
	public static boolean isGDPRAccepted(Context context) {
		return getCookiesPreferences(context).getBoolean(GDPR_ACCEPTED_KEY, false);
	}

	/**
	 * GDPR and cookies share one country rule, so a change to isCookiesRequired changes both.
	 */
	public static boolean isGDPRRequired(Context context) {
		return isCookiesRequired(context);
	}

	public static boolean isOnboardingShowed(Context context) {
		return getCookiesPreferences(context).getBoolean(ONBOARDING_SHOWED_KEY, false);
	}
	
	public static boolean isPersonalizedAdsAccepted(Context context) {
		return getCookiesPreferences(context).getBoolean(PERSONALIZED_ADS_ACCEPTED_KEY, false);
	}
	
	public static void setCookiesAccepted(Context context, boolean accepted) {
		getCookiesPreferences(context).edit().putBoolean(COOKIES_ACCEPTED_KEY, accepted).apply();
	}

	public static void setGDPRAccepted(Context context, boolean accepted) {
		getCookiesPreferences(context).edit().putBoolean(GDPR_ACCEPTED_KEY, accepted).apply();
	}

	public static void setOnboardingShowed(Context context, boolean showed) {
		getCookiesPreferences(context).edit().putBoolean(ONBOARDING_SHOWED_KEY, showed).apply();
	}
	
	public static void setPersonalizedAdsAccepted(Context context, boolean accepted) {
		getCookiesPreferences(context).edit().putBoolean(PERSONALIZED_ADS_ACCEPTED_KEY, accepted).apply();
	}

	/**
	 * Stores name() rather than the ordinal, so reordering UserAge keeps saved ages valid while
	 * renaming a constant does not; a null age throws here.
	 */
	public static void setUserAge(Context context, UserAge age) {
		getCookiesPreferences(context).edit().putString(USER_AGE_SAVE_KEY, age.name()).apply();
	}
	
	/**
	 * Returns true without asking the consent library when the application reports that UMP
	 * consent is not required. The application context is cast to AppLibraryApp, so the app must
	 * use that class or this throws ClassCastException.
	 */
	public static boolean canRequestAds(Context context) {
        boolean canRequestAds = true;
        if(((AppLibraryApp)context.getApplicationContext()).isUMPAdConsentRequired()) {
            canRequestAds = UserMessagingPlatform.getConsentInformation(context).canRequestAds();
        }
        return canRequestAds;
    }

	/**
	 * Creates an age terms dialog which saves the selected user age, the GDPR acceptance and the personalized ads
	 * consent when the terms are accepted or rejected.
	 */
	public static AgeTermsDialog createAgeTermsDialog(final Activity activity) {
		AgeTermsDialog dialog = new AgeTermsDialog(activity);
		dialog.setCallback(new AgeTermsDialog.AgeTermsCallback() {
			@Override
			public void onTermsAccepted(AgeTermsDialog dialog) {
				onFinished(dialog, true);
			}
			
			@Override
			public void onTermsRejected(AgeTermsDialog dialog) {
				onFinished(dialog, false);
			}
			
			// Both outcomes mark GDPR as accepted, and only the personalized-ads flag differs: it
			// is true when the terms were accepted. The age is written first so onGDPRAccepted can
			// already read it.
			void onFinished(AgeTermsDialog dialog, boolean acceptedTerms) {
				setUserAge(activity, dialog.getSelectedAge());
				setGDPRAccepted(activity, true);
				setPersonalizedAdsAccepted(activity, acceptedTerms);
				if(activity instanceof AppLibraryActivity) {
					((AppLibraryActivity)activity).onGDPRAccepted();
				}
				dialog.dismiss();
			}
		});
		return dialog;
	}
	
	public static AlertDialog createCookiesInfoDialog(final Activity activity) {
		return createCookiesInfoDialog(activity, R.string.cookies_info_message, android.R.string.ok);
	}

	/**
	 * Cancelling, for example with Back, finishes the activity, so the user can only accept or
	 * leave the screen; touching outside is disabled so a stray tap cannot cancel.
	 */
	public static AlertDialog createCookiesInfoDialog(final Activity activity, int messageResId, int buttonResId) {
		final AlertDialog cookiesDialog = new Builder(activity).setMessage(messageResId).setPositiveButton(buttonResId, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				setCookiesAccepted(activity, true);
			}
		}).setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				activity.finish();
			}
		}).create();
		cookiesDialog.setCanceledOnTouchOutside(false);
		// The message TextView exists only once the dialog is shown, so links in the message are
		// made clickable here.
		cookiesDialog.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dlg) {
				((TextView) cookiesDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
			}
		});
		return cookiesDialog;
	}
	
	public static AlertDialog createGDPRDialog(final Activity activity) {
		return createGDPRDialog(activity, false);
	}

	/**
	 * With onlyToS true there is no disagree button, and accepting leaves the stored
	 * personalized-ads flag as it was. Otherwise accepting sets that flag true and disagreeing
	 * sets it false. Both paths mark GDPR as accepted.
	 */
	public static AlertDialog createGDPRDialog(final Activity activity, boolean onlyToS) {
		return createGDPRDialog(activity, onlyToS, !onlyToS, new Runnable() {
			@Override
			public void run() {
				setGDPRAccepted(activity, true);
				if(!onlyToS) setPersonalizedAdsAccepted(activity, true);
				if(activity instanceof AppLibraryActivity) {
					((AppLibraryActivity)activity).onGDPRAccepted();
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				setGDPRAccepted(activity, true);
				setPersonalizedAdsAccepted(activity, false);
				if(activity instanceof AppLibraryActivity) {
					((AppLibraryActivity)activity).onGDPRAccepted();
				}
			}
		});
	}
	
	/**
	 * Builds the message from the application's HTML GDPR text and, unless onlyToS, appends a
	 * formatted ads paragraph that links the application's ad policy URL. Either callback may be
	 * null. The dialog can't be cancelled, so the user must press a button.
	 */
	public static AlertDialog createGDPRDialog(final Activity activity, boolean onlyToS, boolean useNegativeButton, final Runnable acceptCallback, final Runnable declineCallback) {
		String gdprMessage = ((AppLibraryApp)activity.getApplication()).getGDPRMessage();
		CharSequence text = Html.fromHtml(gdprMessage);
		if(!onlyToS) {
			String gdprAdPolicyUrl = ((AppLibraryApp)activity.getApplication()).getGDPRAdPolicyUrl();
			text = TextUtils.concat(
					text,
					"\n\n",
					Html.fromHtml(activity.getString(R.string.gdpr_ads_message, activity.getString(R.string.gdpr_ads_message_first_arg), activity.getString(R.string.gdpr_ads_message_second_arg), activity.getString(R.string.gdpr_ads_message_third_arg),
							gdprAdPolicyUrl)));
		}
		Builder builder = new Builder(activity).setMessage(text).setPositiveButton(R.string.gdpr_agree_button, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(acceptCallback != null) {
					acceptCallback.run();
				}
			}
		}).setCancelable(false);
		if(useNegativeButton) {
			builder.setNegativeButton(R.string.gdpr_disagree_button, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(declineCallback != null) {
						declineCallback.run();
					}
				}
			});
		}
		final AlertDialog gdprDialog = builder.create();
		gdprDialog.setCanceledOnTouchOutside(false);
		gdprDialog.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dlg) {
				((TextView) gdprDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
				// In portrait a long dialog is capped at three quarters of the screen height: on a
				// 2000 px tall display, a dialog taller than 1500 px is resized to 1500 px and
				// keeps its current width.
				if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					int maxHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.75f); 
					if(gdprDialog.getWindow().getDecorView().getHeight() > maxHeight) {
						WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
						lp.copyFrom(gdprDialog.getWindow().getAttributes());
						gdprDialog.getWindow().setLayout(lp.width, maxHeight);
					}
				}
			}
		});
		return gdprDialog;
	}

	public static AlertDialog createUserAgeDialog(final Activity activity) {
		return createUserAgeDialog(activity, null);
	}

	public static AlertDialog createUserAgeDialog(final Activity activity, Integer listElementTextColor) {
		return createUserAgeDialog(activity, listElementTextColor, false);
	}
	
	/**
	 * With selection true the stored age is preselected; otherwise the pick kept in
	 * selectedUserAgePosition is restored when the activity is an AppLibraryActivity, so a choice
	 * survives recreation.
	 */
	public static AlertDialog createUserAgeDialog(final Activity activity, Integer listElementTextColor, boolean selection) {
		ListView list = new ListView(activity);
		list.setScrollbarFadingEnabled(false);
		final UserAge[] userAgeValues = UserAge.values();
		// A one-element array lets the adapter and the listeners below read and change the same
		// position from inside anonymous classes.
		final Integer[] selectedPosition = new Integer[] { -1 };
		if(activity instanceof AppLibraryActivity) {
			selectedPosition[0] = ((AppLibraryActivity)activity).selectedUserAgePosition;
		}
		if(selection) {
			UserAge age = getUserAge(activity);
			for(int i = 0; i < userAgeValues.length; ++i) {
				if(userAgeValues[i] == age) {
					selectedPosition[0] = i;
				}
			}
		}
		
		// Each row shows the enum's label resource rather than its name, and its check mark
		// follows selectedPosition, not the ListView's own choice state.
		final ArrayAdapter<UserAge> adapter = new ArrayAdapter<UserAge>(activity, android.R.layout.simple_list_item_single_choice, userAgeValues) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				CheckedTextView textView = (CheckedTextView) super.getView(position, convertView, parent);
				textView.setText(userAgeValues[position].labelResId);
				if(listElementTextColor != null) {
					textView.setTextColor(listElementTextColor);
				}
				textView.setChecked(selectedPosition[0] == position);
				return textView;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stores the pick both locally and in the activity field so onSaveInstanceState
				// can keep it, then redraws the rows to move the check mark.
				selectedPosition[0] = position;
				if(activity instanceof AppLibraryActivity) {
					((AppLibraryActivity)activity).selectedUserAgePosition = position;
				}
				adapter.notifyDataSetChanged();
			}
		});

		// The OK button gets a null listener here and a real one in onShow. A View listener set on
		// the shown button replaces the default handler, which always dismisses, so an empty
		// selection can show a toast and keep the dialog open.
		final AlertDialog dialog = new Builder(activity).setMessage(R.string.user_age_dialog_message).setView(list).setPositiveButton(android.R.string.ok, null).setCancelable(false).create();
		dialog.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dlg) {
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UserAge age = null;
						if(selectedPosition[0] >= 0) {
							age = userAgeValues[selectedPosition[0]];
						}
						if(age == null) {
							Toast.makeText(activity, R.string.user_age_not_selected_message, Toast.LENGTH_SHORT).show();
						} else {
							setUserAge(activity, age);
							// Clears the remembered pick before onUserAgeAcquired so a later
							// dialog starts without it, unless selection mode preselects the
							// stored age.
							if(activity instanceof AppLibraryActivity) {
								((AppLibraryActivity)activity).selectedUserAgePosition = -1;
								((AppLibraryActivity)activity).onUserAgeAcquired(age);
							}
							dialog.dismiss();
						}
					}
				});
				// The list is capped at the larger of a third of the screen and 90 % of the screen
				// minus fixed dialog parts. For a 2000 px screen where the three pxFromDp calls
				// give 160, 80 and 80 px, the cap is max(660, 1800 - 320) = 1480 px.
				float screenHeight = activity.getResources().getDisplayMetrics().heightPixels; 
				int maxListHeight = Math.max((int) (screenHeight * 0.33f), (int)(
						    (int)(
						        (int)(
						            (int)(screenHeight * 0.9f) 
						                - Util.pxFromDp(activity, 80.f) //dialog height without list
						        ) - Util.pxFromDp(activity, 40)  //title bar size (not including status bar size)
						    ) - Util.pxFromDp(activity, 40) //button bar size
						));
				if(list.getHeight() > maxListHeight) {
					LayoutParams listLP = list.getLayoutParams();
					listLP.height = maxListHeight;
					list.setLayoutParams(listLP);
				}
			}
		});
		return dialog;
	}
	
	/**
	 * A null formError means the form closed normally and is reported as success; otherwise the
	 * error flag is set and the callback gets false with an exception carrying the error code.
	 */
	void handleConsentFormError(Util.Callback<Boolean> callback, FormError formError) {
	    if(formError != null) {
	    	umpErrorHappened = true;
	        Log.w("BillingLibActivity", String.format("%s: %s", formError.getErrorCode(), formError.getMessage()));
	        if(callback != null) {
	        	Exception e = new RuntimeException("showConsentForm failed with errorCode=" + formError.getErrorCode());
	        	callback.onFinished(false, e);
	        }
	    } else {
	    	if(callback != null) {
	    		callback.onFinished(true, null);
	    	}
	    }
	}
	
	// Shows the consent form if ads can't be requested yet, otherwise reports success right away.
	private void requestConsentForm(final Util.Callback<Boolean> callback) {
	    final ConsentForm.OnConsentFormDismissedListener onConsentFormDismissedListener = new ConsentForm.OnConsentFormDismissedListener() {
			@Override
			public void onConsentFormDismissed(final FormError formError) {
				handleConsentFormError(callback, formError);
			}
		};
		// If consent already allows ads, the form is skipped and success is reported synchronously
		// through the same listener.
		final boolean canRequestAds = UserMessagingPlatform.getConsentInformation(AppLibraryActivity.this).canRequestAds();
        if(canRequestAds) {
            onConsentFormDismissedListener.onConsentFormDismissed(null);
        } else {
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(AppLibraryActivity.this, onConsentFormDismissedListener);
        }
	}

	/**
	 * Runs when the consent information update fails; the consent form is then never requested.
	 */
	private void handleConsentInfoUpdateError(Util.Callback<Boolean> callback, FormError consentError) {
		umpErrorHappened = true;
        Log.w("BillingLibActivity", String.format("%s: %s", consentError.getErrorCode(), consentError.getMessage()));
        if(callback != null) {
        	Exception e = new RuntimeException("requestConsentInfo failed with errorCode=" + consentError.getErrorCode());
        	callback.onFinished(false, e);
        }
	}
	
	protected String getUpgradeToFullVersionBuyMessage(String billingId) {
		return getString(R.string.upgrade_to_full_version_buy_message);
	}
	
	/**
	 * From Android 13 (TIRAMISU) on, READ_MEDIA_VIDEO is used in place of WRITE_EXTERNAL_STORAGE;
	 * every write-permission helper below goes through this choice.
	 */
	public String getWritePermission() {
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
			return android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		} else {
			return android.Manifest.permission.READ_MEDIA_VIDEO;
		}
	}
	
	@Override
	protected boolean handleUnlockError(KeyModuleTask.KeyModuleResult result) {
		// A stored fallback-unlock failure takes priority over the result's own error. It is
		// reported once and then cleared, so a later error goes to super.
		if(batchUnlockFailReason != null) {
			handleBatchError(batchUnlockFailReason);
			batchUnlockFailReason = null;
			return true;
		}
		return super.handleUnlockError(result);
	}
	
	public boolean hasUMPErrorHappened() {
		return umpErrorHappened;
	}
	
	public boolean isPermissionGranted(String permission) {
		return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Reads the flag written by onSaveInstanceState; false when there is no saved state.
	 */
	protected boolean isUpgradeDialogRestoreNeeded(Bundle savedInstanceState) {
		return savedInstanceState != null ? savedInstanceState.getBoolean(RESTORE_UPGRADE_DIALOG_SAVE_KEY, false) : false;
	}
	
	public boolean isWriteExternalPermissionGranted() {
		return isPermissionGranted(getWritePermission());
	}
	
	/**
	 * Hook run after any GDPR or age-terms choice is stored; empty here.
	 */
	protected void onGDPRAccepted() {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null) {
			selectedUserAgePosition = savedInstanceState.getInt(RESTORE_SELECTED_USER_AGE_POSITION_SAVE_KEY, -1);
		}
	}

	/**
	 * For managed dialogs, showDialog calls this only the first time each id is shown in this
	 * activity. Per-show settings such as cancelability and the onboarding callback are therefore
	 * applied in onPrepareDialog, and the GDPR and age options come from the first args seen.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		if(id == COOKIES_DIALOG_ID) {
			return createCookiesInfoDialog(this);
		} else if(id == GDPR_DIALOG_ID) {
			boolean onlyToS = args != null ? args.getBoolean(GDPR_ONLY_TOS_KEY, false) : false;
			return createGDPRDialog(this, onlyToS);
		} else if(id == USER_AGE_DIALOG_ID) {
			boolean selection = args != null ? args.getBoolean(USER_AGE_ARGS_SELECTION, false) : false;
			return createUserAgeDialog(this, getUserAgeDialogListElementTextColor(), selection);
		} else if(id == AGE_TERMS_DIALOG_ID) {
			return createAgeTermsDialog(this);
		} else if(id == ONBOARDING_DIALOG_ID) {
			return onboardingDialog = createOnboardingDialog();
		}
		return super.onCreateDialog(id, args);
	}
	
	/**
	 * upgradeDialog is null until the upgrade dialog is first shown; the resulting exception, like
	 * any other from dismiss, is swallowed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			upgradeDialog.dismiss();
		} catch(Throwable t) {}
	}
	
	public OnboardingDialog createOnboardingDialog() {
		return new OnboardingDialog(this);
	}
	
	/**
	 * Marks onboarding as shown whether or not the end was reached; an override must call super to
	 * keep that.
	 */
	public void onOnboardingDialogClosed(boolean finished) {
		setOnboardingShowed(this, true);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		if(id == USER_AGE_DIALOG_ID) {
			dialog.setCancelable(args != null ? args.getBoolean(USER_AGE_ARGS_CANCELABLE, false) : false);
		} else if(id == ONBOARDING_DIALOG_ID) {
			// The callback is set on every show because onEndReached clears it after closing the
			// dialog.
			onboardingDialog.setCallback(new OnboardingDialog.OnboardingCallback() {
				@Override
				public void onEndReached(OnboardingDialog dialog) {
					onboardingDialog.dismiss();
					onboardingDialog.setCallback(null);
					onOnboardingDialogClosed(true);
				}
			});
		}
		// Applied to every managed AlertDialog, including those of subclasses that reach here
		// through super.
		if(dialog instanceof AlertDialog) {
			Util.fixAlertDialogButtonsPosition((AlertDialog)dialog);
		}
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionCallback callback = permissionCallbacks.remove(requestCode);
        if(callback != null) {
        	callback.onRequestPermissionResult(permissions, grantResults);
        }
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// upgradeDialog may be null; the exception is swallowed and the dialog counts as not
		// visible.
		boolean upgradeDialogVisible = false;
		try {
			upgradeDialogVisible = upgradeDialog.isShowing();
		} catch (Throwable e) {
		}

		outState.putBoolean(RESTORE_UPGRADE_DIALOG_SAVE_KEY, upgradeDialogVisible);
		outState.putInt(RESTORE_SELECTED_USER_AGE_POSITION_SAVE_KEY, selectedUserAgePosition);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if(onboardingDialog != null) {
			onboardingDialog.onStart();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(onboardingDialog != null) {
			onboardingDialog.onStop();
		}
	}
	
	public boolean requestNotificationsPermissionOrRun(Runnable onPermissionGranted, Runnable onPermissionDenied) {
		return requestPermissionOrRun(Manifest.permission.POST_NOTIFICATIONS, onPermissionGranted, onPermissionDenied);
	}
	
	/**
	 * Returns true when the permission is already granted and onPermissionGranted has run
	 * synchronously. Returns false when a request was started; one of the runnables may then run
	 * later from the result.
	 */
	public boolean requestPermissionOrRun(final String permission, final Runnable onPermissionGranted, final Runnable onPermissionDenied) {
		if(isPermissionGranted(permission)) {
			if(onPermissionGranted != null) {
				onPermissionGranted.run();
			}
			return true;
		} else {
			requestPermissions(new PermissionCallback() {
				@Override
				public void onRequestPermissionResult(String[] permissions, int[] grantResults) {
					// Only entries for this permission trigger a runnable; if the arrays come back
					// empty, neither runnable runs.
					for(int i = 0; i < Math.min(permissions.length, grantResults.length); ++i) {
						if(permissions[i].equals(permission)) {
							if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
								if(onPermissionGranted != null) {
									onPermissionGranted.run();
								}
							} else {
								if(onPermissionDenied != null) {
									onPermissionDenied.run();
								}
							}
						}
					}
				}
			}, permission);
			return false;
		}
	}
	
	/**
	 * Each call takes the next code and stores the callback under it before asking the system, so
	 * the result handler can find it. Codes run from 0 to 1023 and then start again at 0, so a
	 * callback still pending after 1024 later requests is overwritten.
	 */
	public void requestPermissions(PermissionCallback callback, String... permissions) {
		int permissionRequestCode = nextPermissionRequestCode;
		permissionCallbacks.put(permissionRequestCode, callback);
		nextPermissionRequestCode = (nextPermissionRequestCode + 1) % MAX_PERMISSION_REQUEST_CODE;
		ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);   
	}
	
	public boolean requestWriteExternalPermissionOrRun(Runnable onPermissionGranted, Runnable onPermissionDenied) {
		return requestPermissionOrRun(getWritePermission(), onPermissionGranted, onPermissionDenied);
	}
	
	/**
	 * The empty args bundle is passed as is; a BadTokenException, thrown when the window can no
	 * longer host a dialog, is ignored.
	 */
	public void showAgeTermsDialog() {
		Bundle args = new Bundle();
		if(!isFinishing()) {
			try {
				showDialog(AGE_TERMS_DIALOG_ID, args);
			} catch(WindowManager.BadTokenException e) {
				//ignore
			}
		}
	}

	/**
	 * Shows the dialog when no age is stored, or when GDPR applies to this country and hasn't been
	 * accepted; returns whether the dialog was requested.
	 */
	public boolean showAgeTermsDialogIfNecessary() {
		boolean isGDPRNecessary = isGDPRRequired(this) && !isGDPRAccepted(this);
		if((getUserAge(this) == null || isGDPRNecessary) && !isFinishing()) {
			showAgeTermsDialog();
			return true;
		}
		return false;
	}
	
	public boolean showCookiesInfoDialogIfNecessary() {
		if(isCookiesRequired(this) && !isCookiesAccepted(this) && !isFinishing()) {
			showDialog(COOKIES_DIALOG_ID);
			return true;
		}
		return false;
	}
	
	public boolean showGDPRDialogIfNecessary() {
		return showGDPRDialogIfNecessary(false);
	}
	
	/**
	 * The test event is sent whenever its remote flag is on, whether or not the dialog is shown;
	 * the dialog itself needs the onboarding flag on and no earlier close recorded.
	 */
	public boolean showOnboardingDialogIfNecessary() {
		AppLibraryApp application = (AppLibraryApp)getApplication();
		
		if(FirebaseHelper.getFCMBoolean(this, "onboarding_test_enabled", false)) {
			application.sendEvent("onboarding_test_active");
		}
		
		boolean needed = !isOnboardingShowed(this) && FirebaseHelper.getFCMBoolean(this, "onboarding_enabled", false);
		if(needed) {
			showDialog(ONBOARDING_DIALOG_ID);
			application.sendEvent("onboarding_showed");
		}
		return needed;
	}
	
	/**
	 * onlyToS travels in the args bundle to onCreateDialog, which reads it only when the dialog is
	 * first created.
	 */
	public boolean showGDPRDialogIfNecessary(boolean onlyToS) {
		boolean isGDPRNecessary = isGDPRRequired(this) && !isGDPRAccepted(this);
		if(isGDPRNecessary && !isFinishing()) {
			Bundle args = new Bundle();
			args.putBoolean(GDPR_ONLY_TOS_KEY, onlyToS);
			showDialog(GDPR_DIALOG_ID, args);
			return true;
		}
		return false;
	}
	
	public boolean showPermissionNeededSnackbar(final String permission, String rationale) {
		return showPermissionNeededSnackbar(permission, rationale, null);
	}
	
	public boolean showPermissionNeededSnackbar(final String permission, String rationale, View subcontainer) {
		boolean isGranted = isPermissionGranted(permission);
		if(isGranted) {
			return false;
		}
		// Captured when the snackbar is shown. True means the system prompt can be shown again;
		// false also covers a permission that was never requested, and in that case the action
		// opens the app settings screen instead of prompting.
		final boolean canAskAgain = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
		Snackbar snackbar = Snackbar
				.with(this)
				.type(SnackbarType.MULTI_LINE)
				.text(rationale)
				.actionLabel(R.string.permission_needed_action)
				.actionListener(
						new ActionClickListener() {
							@Override
							public void onActionClicked(Snackbar snackbar) {
								if(canAskAgain) {
									requestPermissions(null, permission);								
								} else {
									startAppSettingsActivity();
								}
							}
						});
		snackbar.duration(SnackbarDuration.LENGTH_LONG);
		// Only a ViewGroup can host the snackbar; any other view, or null, shows it in the default
		// container.
		if(subcontainer instanceof ViewGroup) {
			SnackbarManager.show(snackbar, (ViewGroup)subcontainer);
		} else {
			SnackbarManager.show(snackbar);
		}
		return true;
	}
	
	/**
	 * Updates the consent information, then continues with requestConsentForm on success or
	 * handleConsentInfoUpdateError on failure; a non-null callback is reached only through one of
	 * these two paths.
	 */
	protected void showUMPConsentDialogIfNecessary(boolean tag_for_under_age_of_consent, final Util.Callback<Boolean> callback) {
		ConsentRequestParameters.Builder requestBuilder = new ConsentRequestParameters.Builder();
		requestBuilder.setTagForUnderAgeOfConsent(tag_for_under_age_of_consent);
		ConsentRequestParameters request = requestBuilder.build();
		UserMessagingPlatform.getConsentInformation(this).requestConsentInfoUpdate(this, request,
				() -> requestConsentForm(callback),
				consentError -> handleConsentInfoUpdateError(callback, consentError));
	}
	
	protected AlertDialog showUpgradeToFullVersionDialog(String billingId) {
		return showUpgradeToFullVersionDialog(billingId, null);
	}
	
	protected AlertDialog showUpgradeToFullVersionDialog(String billingId, String amazonSKU) {
		return showUpgradeToFullVersionDialog(billingId, amazonSKU, false, false, null, null, null);
	}
	
	/**
	 * With withUnlock, the message gains the unlock text and a neutral button that opens the key
	 * unlock dialog; otherwise unlockButtonText stays null and no neutral button is added.
	 */
	protected synchronized AlertDialog showUpgradeToFullVersionDialog(final String billingId, final String amazonSKU, final boolean withUnlock,
			final boolean showUnlockVerifyingDialog, final BatchActivity.BatchUnlockListener unlockListener, final String keyFallbackAppName, final View customView) {
		String message = getUpgradeToFullVersionBuyMessage(billingId);
		String unlockButtonText = null;
		OnClickListener unlockButtonListener = null;
		if(withUnlock) {
			message = message + "\n\n" + getString(R.string.upgrade_to_full_version_unlock_message);
			unlockButtonText = getString(R.string.upgrade_to_full_version_unlock_button);
			unlockButtonListener = new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showBatchUnlockDialog(showUnlockVerifyingDialog, new BatchActivity.BatchUnlockListener() {
						@SuppressWarnings("null")
						@Override
						public boolean onUnlockFailed(String unlockKey, BatchActivity.FailReason reason) {
							// A retry happens when a fallback app name is given and the key is not
							// malformed: the failure reason is kept for handleUnlockError, the key
							// is checked again under that app name, and true is returned. In every
							// other case the caller's listener decides, or the result is false
							// when there is none.
							boolean malformedKeyMessage = keyFallbackAppName != null && !isUnlockKeyMalformed(unlockKey);
							if(!malformedKeyMessage) {
								return unlockListener != null ? unlockListener.onUnlockFailed(unlockKey, reason) : false;
							}
							batchUnlockFailReason = reason;
							unlockWithKeyAsync(keyFallbackAppName, unlockKey, "", getBatchVeryfingMessage());
							return true;
						}

						@Override
						public void onUnlockSuccess(String unlockKey) {
							if(unlockListener != null) {
								unlockListener.onUnlockSuccess(unlockKey);
							}							
						}

						@Override
						public void onRestoreNeeded(String last4unlockKeyDigits) {
							if(unlockListener != null) {
								unlockListener.onRestoreNeeded(last4unlockKeyDigits);
							}							
						}
					});
				}
			};
		}
		return showUpgradeToFullVersionDialog(billingId, amazonSKU, message, customView, unlockButtonText, unlockButtonListener);
	}
	
	/**
	 * Replaces upgradeDialog with the new dialog on each call and shows it at once; a custom view
	 * takes the place of the text message. The cancel button has no listener and only dismisses.
	 */
	protected synchronized AlertDialog showUpgradeToFullVersionDialog(String billingId, final String amazonSKU, String message, View customView, String unlockButtonText, OnClickListener unlockButtonListener) {		
		Builder builder = new Builder(this).setTitle(R.string.upgrade_to_full_version_title).setPositiveButton(R.string.upgrade_to_full_version_buy_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dlg, int which) {
				// The amazonSKU purchase is used only when a SKU is given and both store checks
				// pass; every other case buys billingId.
				if(amazonSKU != null && isAppFromAmazonAppStore() && isAmazonBillingEnabled()) {
					purchaseAmazonItem(amazonSKU);
				} else {
					purchaseItem(billingId);
				}
			}
		}).setNegativeButton(R.string.upgrade_to_full_version_cancel_button, null);
		if(customView != null) {
			builder.setView(customView);
		} else {
			builder.setMessage(message);
		}
		if(!TextUtils.isEmpty(unlockButtonText)) {
			builder.setNeutralButton(unlockButtonText, unlockButtonListener);
		}
		upgradeDialog = builder.create();
		upgradeDialog.show();
		return upgradeDialog;
	}
	
	protected AlertDialog showUpgradeToFullVersionWithUnlockDialog(String billingId, boolean showUnlockVerifyingDialog, BatchActivity.BatchUnlockListener unlockListener, String keyFallbackAppName) {
		return showUpgradeToFullVersionWithUnlockDialog(billingId, null, showUnlockVerifyingDialog, unlockListener, keyFallbackAppName);
	}
	
	protected AlertDialog showUpgradeToFullVersionWithUnlockDialog(String billingId, String amazonSKU, boolean showUnlockVerifyingDialog, BatchActivity.BatchUnlockListener unlockListener, String keyFallbackAppName) {
		return showUpgradeToFullVersionDialog(billingId, amazonSKU, true, showUnlockVerifyingDialog, unlockListener, keyFallbackAppName, null);
	}
	
	protected AlertDialog showUpgradeToFullVersionWithUnlockDialog(String billingId, String amazonSKU, boolean showUnlockVerifyingDialog, BatchActivity.BatchUnlockListener unlockListener, String keyFallbackAppName, View customView) {
		return showUpgradeToFullVersionDialog(billingId, amazonSKU, true, showUnlockVerifyingDialog, unlockListener, keyFallbackAppName, customView);
	}
	
	/**
	 * Both flags go in the args bundle. cancelable is applied in onPrepareDialog on every show,
	 * while selection is read only when the dialog is first created.
	 */
	public void showUserAgeDialog(boolean cancelable, boolean selection) {
		Bundle args = new Bundle();
		args.putBoolean(USER_AGE_ARGS_CANCELABLE, cancelable);
		args.putBoolean(USER_AGE_ARGS_SELECTION, selection);
		if(!isFinishing()) {
			try {
				showDialog(USER_AGE_DIALOG_ID, args);
			} catch(WindowManager.BadTokenException e) {
				//ignore
			}
		}
	}
	
	/**
	 * Asks only when no valid age is stored, with a dialog that is not cancelable and has no
	 * preselection.
	 */
	public boolean showUserAgeDialogIfNecessary() {
		if(getUserAge(this) == null && !isFinishing()) {
			showUserAgeDialog(false, false);
			return true;
		}
		return false;
	}
	
	public boolean showWriteExternalPermissionNeededSnackbar(String rationale) {
		return showPermissionNeededSnackbar(getWritePermission(), rationale);
	}
	
	public boolean showWriteExternalPermissionNeededSnackbar(String rationale, View subcontainer) {
		return showPermissionNeededSnackbar(getWritePermission(), rationale, subcontainer);
	}
	
	/**
	 * Opens this app's details screen in system settings; returns false if no activity handles the
	 * intent.
	 */
	protected boolean startAppSettingsActivity() {
		Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		myAppSettings.setData(Uri.fromParts("package", getPackageName(), null));
		try {
			startActivity(myAppSettings);		
			return true;
		} catch(ActivityNotFoundException e) {}
		return false;
	}
	
	/**
	 * Subclasses can return a color for the age list rows; null keeps the default.
	 */
	protected Integer getUserAgeDialogListElementTextColor() {
		return null;
	}
	
	protected void onUserAgeAcquired(UserAge age) {
		
	}
	
	/**
	 * Receives the raw arrays from onRequestPermissionsResult for one request.
	 */
	public interface PermissionCallback {
		public void onRequestPermissionResult(String[] permissions, int[] grantResults);
	}
	
	/**
	 * Declaration order sets the rows of the age dialog and the meaning of positions saved in
	 * selectedUserAgePosition; only _18_AND_MORE counts as adult.
	 */
	public enum UserAge {
		_18_AND_MORE(R.string.user_age_18_and_more),
		_16_17(R.string.user_age_16_17),
		_12_15(R.string.user_age_12_15),
		_7_11(R.string.user_age_7_11),
		_0_6(R.string.user_age_0_6);

		public final int labelResId;

		private UserAge(int name) {
			this.labelResId = name;
		}

		public boolean isAdult() {
			return this == _18_AND_MORE;
		}
	}
}
