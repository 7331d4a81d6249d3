/*
 * Abstract base activity that shows a star-rating dialog and routes the answer. Ratings above the
 * low-rate limit open the store listing. Lower ratings go to a contact-mail dialog if configured,
 * else to a feedback text dialog, else to a thank-you toast. Every public show overload ends in
 * showRateAndOtherDialog, which stores texts, limits and callbacks in fields that the dialog's
 * click handlers read later. It also keeps first-run time, last-shown time and the ever-shown and
 * hide flags in "rating_preferences", so subclasses can decide when to ask. When finishActivity is
 * set, each exit path finishes the activity.
 */
package com.mobile.bizo.rating;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobile.bizo.common.AsyncTaskHelper;


public abstract class RateActivity extends FragmentActivity {
	// Default rating dialog texts and limits
	public static final String RATING_DEFAULT_TEXT = "Please rate this application. Thank you!";
	public static final String RATING_DEFAULT_DONT_SHOW_TEXT = "Don't show it again";
	public static final String RATING_DEFAULT_RATE_BUTTON_TEXT = "Rate";
	public static final String RATING_DEFAULT_LOW_RATE_TEXT = "Thank you!";
	/**
	 * Ratings at or below this count as low: with 3, ratings of 4 and 5 go to the store and 1 to 3
	 * take the low-rate path.
	 */
	public static final int RATING_DEFAULT_LOW_RATE_UPPER_LIMIT = 3;
	/**
	 * Wait before finishing after the low-rate toast, so the activity stays open while the toast
	 * is shown.
	 */
	public static final int RATING_DEFAULT_LOW_RATE_DELAY_MS = 2000;
	
	// Keys for shared preferences
	private static final String RATING_PREFERENCES = "rating_preferences";
	private static final String RATING_FIRST_RUN_TIME_KEY = "rating_first_run_time";
	private static final String RATING_LAST_SHOWN_TIME_KEY = "rating_last_shown_time";
	/**
	 * Set by either dialog button, but not when the dialog is cancelled.
	 */
	private static final String RATING_HIDE_KEY = "rating_hide";
	private static final String RATING_EVER_SHOWN_KEY = "rating_ever_shown";
	
	// Rating dialog id
	public static final int RATE_DIALOG_ID = 1723948103;

	/**
	 * Request code for the mail chooser; onActivityResult finishes the activity when this code
	 * returns.
	 */
	public static final int RATE_CONTACT_REQUEST_CODE = 1913;

	/**
	 * Built once in onCreateDialog; onPrepareDialog and the positive-button handler reach the
	 * dialog through this field.
	 */
	private RateDialog rateDialog;
	
	private OnRateListener ratingListener = null;
	
	// Current and default rating values
	private String text = RATING_DEFAULT_TEXT;
	private String dontShowText = RATING_DEFAULT_DONT_SHOW_TEXT;
	private String rateButtonText = RATING_DEFAULT_RATE_BUTTON_TEXT;
	private int lowRateLimit = RATING_DEFAULT_LOW_RATE_UPPER_LIMIT;
	private String lowRateText = RATING_DEFAULT_LOW_RATE_TEXT;
	private int lowRateDelayMs = RATING_DEFAULT_LOW_RATE_DELAY_MS;
	private FeedbackCallback feedbackCallback;
	/**
	 * When non-null it wins over feedbackCallback on the low-rate path.
	 */
	private LowRateDialogInfo contactDialogInfo;
	
	/**
	 * Overwritten by each show call and read by every dialog handler, so the value from the latest
	 * show applies.
	 */
	private boolean finishActivity = false;
	
	public static interface FeedbackCallback {
		public void onFeedbackObtained(String feedback, Integer rate);
	}

	/**
	 * Resource ids and mail target for the low-rate contact dialog; the two-argument constructor
	 * uses the library's contact strings and the system cancel label.
	 */
	public static class LowRateDialogInfo {
		public final int titleResId;
		public final int messageResId;
		public final int contactButtonResId;
		public final int cancelButtonResId;
		public final String mailAddress;
		public final String mailSubject;

		public LowRateDialogInfo(String mailAddress, String mailSubject) {
			this(R.string.contactTitle, R.string.contactMessage, R.string.contactButton, android.R.string.cancel, mailAddress, mailSubject);
		}

		public LowRateDialogInfo(int titleResId, int messageResId, int contactButtonResId, int cancelButtonResId, String mailAddress, String mailSubject) {
			this.titleResId = titleResId;
			this.messageResId = messageResId;
			this.contactButtonResId = contactButtonResId;
			this.cancelButtonResId = cancelButtonResId;
			this.mailAddress = mailAddress;
			this.mailSubject = mailSubject;
		}
	}

	private void asyncTaskNoClassDefFoundWorkaround() {
		// Loads the AsyncTask class early to avoid NoClassDefFoundError later
		try {
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
		}
	}
	
	public static SharedPreferences getRatingPreferences(Context context) {
		return context.getSharedPreferences(RATING_PREFERENCES, MODE_PRIVATE);
	}
	
	private static long getRateFirstRunTime(Context context) {
		SharedPreferences preferences = getRatingPreferences(context);
		return preferences.getLong(RATING_FIRST_RUN_TIME_KEY, -1L);
	}
	
	private long getRateFirstRunTime() {
		return getRateFirstRunTime(this);
	}
	
	/**
	 * Example: a first run stored 90,000 ms ago gives 90. onCreate stores the time, so -1 is only
	 * seen if this is called before any RateActivity was created.
	 */
	public static long getSecondsSinceFirstAppRun(Context context) {
		return (System.currentTimeMillis() - getRateFirstRunTime(context)) / 1000L;
	}
	public long getSecondsSinceFirstAppRun() {
		return getSecondsSinceFirstAppRun(this);
	}
	
	private static long getRateLastShownTime(Context context) {
		SharedPreferences preferences = getRatingPreferences(context);
		return preferences.getLong(RATING_LAST_SHOWN_TIME_KEY, -1L);
	}
	
	private long getRateLastShownTime() {
		return getRateLastShownTime(this);
	}
	
	/**
	 * Before any dialog was shown the stored value is -1, so the result is about the whole epoch
	 * in seconds, which reads as "shown long ago".
	 */
	public static long getSecondsSinceRateLastShown(Context context) {
		return (System.currentTimeMillis() - getRateLastShownTime(context)) / 1000L;
	}
	public long getSecondsSinceRateLastShown() {
		return getSecondsSinceRateLastShown(this);
	}
	
	public static boolean isHideFlagSet(Context context) {
		SharedPreferences preferences = getRatingPreferences(context);
		return preferences.getBoolean(RATING_HIDE_KEY, false);
	}
	public boolean isHideFlagSet() {
		return isHideFlagSet(this);
	}
	public static void setRateDialogHideFlag(Context context, boolean hide) {
		Editor editor = getRatingPreferences(context).edit();
		editor.putBoolean(RATING_HIDE_KEY, hide);
		editor.commit();
	}
	public void setRateDialogHideFlag(boolean hide) {
		setRateDialogHideFlag(this, hide);
	}
	
	public static boolean isRateDialogEverShown(Context context) {
		SharedPreferences preferences = getRatingPreferences(context);
		return preferences.getBoolean(RATING_EVER_SHOWN_KEY, false);
	}
	
	public boolean isRateDialogEverShown() {
		return isRateDialogEverShown(this);
	}
	
	/**
	 * Writes only when no time is stored, so the value stays at the first ever onCreate; returns
	 * true just on that first write.
	 */
	private boolean setRateFirstRunTime() {
		long lastRunTime = getRateFirstRunTime();
		
		if(lastRunTime < 0) {
			Editor editor = getRatingPreferences(this).edit();
			editor.putLong(RATING_FIRST_RUN_TIME_KEY, System.currentTimeMillis());
			editor.commit();
			return true;
		}
		
		return false;
	}
	
	private void setRateLastShownTime() {
		Editor editor = getRatingPreferences(this).edit();
		editor.putLong(RATING_LAST_SHOWN_TIME_KEY, System.currentTimeMillis());
		editor.commit();
	}
	
	private void setRateDialogEverShownFlag() {
		Editor editor = getRatingPreferences(this).edit();
		editor.putBoolean(RATING_EVER_SHOWN_KEY, true);
		editor.commit();
	}
	
	/**
	 * The Handler binds to the calling thread's looper, which is the UI thread when called from a
	 * dialog click.
	 */
	protected void scheduleActivityFinishing(int delayMs) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, delayMs);
	}

	@Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The mail chooser was started for a result, so finishing waits until the user comes back
		// from it.
		if(requestCode == RATE_CONTACT_REQUEST_CODE) {
			if(finishActivity) {
				finish();
			}
		}
	  super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		asyncTaskNoClassDefFoundWorkaround();
		// Runs on every create, but setRateFirstRunTime keeps only the first time.
		setRateFirstRunTime();
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		if(id == RATE_DIALOG_ID) {
			rateDialog = new RateDialog(this);
			// A single space is a non-empty label, so the button is created; onPrepareDialog puts
			// in the real text.
			rateDialog.setButton(DialogInterface.BUTTON_POSITIVE, " ", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The cast truncates: 3.5 stars becomes 3, which counts as low with the
						// default limit of 3.
						int rate = (int) rateDialog.getRatingBar().getRating();
						
						// The listener hears the rating before any routing happens.
						if(ratingListener != null) ratingListener.onRate(rate, finishActivity);
						
						if(rate > lowRateLimit) {
							// Passing null starts the store without a result request. If no app
							// handles the store link, nothing opens, but the activity still
							// finishes below.
							rateApp(null);

							if(finishActivity) {
								finish();
							}
						} else {
							// Precedence is contact dialog, then feedback dialog, then toast. Only
							// the toast path delays finishing; the other two dialogs finish on
							// their own exits.
							if(contactDialogInfo != null) {
								showContactDialog(contactDialogInfo, finishActivity);
							} else if(feedbackCallback != null) {
								showRateFeedbackDialog(rate, finishActivity);
							} else {
								Toast.makeText(getApplication(), lowRateText, Toast.LENGTH_SHORT).show();
								if(finishActivity) {
									scheduleActivityFinishing(lowRateDelayMs);
								}
							}
						}
						
						// Rating decision was made so set "hide" flag to "true"
						setRateDialogHideFlag(true);
						dismissDialog(RATE_DIALOG_ID);
					}
				});
			
			// The "don't show" button records the decision without rating.
			rateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, " ", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Rating decision was made so set "hide" flag to "true"
						setRateDialogHideFlag(true);
						dismissDialog(RATE_DIALOG_ID);
						if(finishActivity) {
							finish();
						}
					}
				});
			

			
			// Back or outside-touch cancel finishes if asked but leaves the hide flag unset, so
			// subclasses may offer the dialog again.
			rateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(finishActivity) {
						finish();
					}
				}
			});
			
			
			
			return rateDialog;
		}else{
			return super.onCreateDialog(id, args);
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Runs before each showing, so texts from the latest show call apply even though the
		// dialog object is created only once.
		if(id == RATE_DIALOG_ID) {
			rateDialog.getMessageTextView().setText(text);
			rateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(rateButtonText);
			rateDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setText(dontShowText);
		}
		super.onPrepareDialog(id, dialog, args);
	}

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    if(outState != null) {
      // Adds a fixed entry so the saved bundle is never empty when the superclass saves its state.
      outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
    }
	  super.onSaveInstanceState(outState);
  }

	public void setOnRateListener(OnRateListener listener) {
		ratingListener = listener;
	}

  /**
   * Uses the library feedback strings, and uses lowRateText as the toast after submit;
   * feedbackCallback comes from the field set by the show call.
   */
  protected void showRateFeedbackDialog(int rate, boolean finishActivity) {
		String title = getString(R.string.feedbackTitle);
		String hint = getString(R.string.feedbackHint);
		String okButton = getString(R.string.feedbackSubmit);

		showFeedbackDialog(rate, feedbackCallback, title, hint, okButton, lowRateText, finishActivity);
	}
	
	public void showRateAndFeedbackDialog(boolean finishActivity, FeedbackCallback feedbackCallback) {
		showRateAndFeedbackDialog(RATING_DEFAULT_TEXT, RATING_DEFAULT_LOW_RATE_TEXT, RATING_DEFAULT_LOW_RATE_UPPER_LIMIT, RATING_DEFAULT_LOW_RATE_DELAY_MS,
				RATING_DEFAULT_DONT_SHOW_TEXT, RATING_DEFAULT_RATE_BUTTON_TEXT, finishActivity, feedbackCallback);
	}

	/**
	 * With the "Rating" tag the logged event is "Feedback_Rating".
	 */
	public FeedbackCallback createRateFeedbackAnalyticsCallback(Context context) {
		return createFeedbackAnalyticsCallback(context, "Rating");
	}

	public FeedbackCallback createFeedbackAnalyticsCallback(final Context context, final String analyticsTag) {
		return new FeedbackCallback() {
			@Override
			public void onFeedbackObtained(String feedback, Integer rate) {
				Bundle params = new Bundle();
				// A null rate is logged as 0.
				params.putInt("Value", rate != null ? rate : 0);
				params.putString("Label", feedback);

        FirebaseAnalytics.getInstance(context).logEvent("Feedback_" + analyticsTag, params);
			}
		};
	}

	public FeedbackCallback createFeedbackDatabaseCallback(final String appName, final SendFeedbackDBTask.FeedbackSendCallback callback) {
		return new FeedbackCallback() {
			@Override
			public void onFeedbackObtained(String feedback, Integer rate) {
				// The application context keeps the task from holding this activity; the parallel
				// executor keeps it from waiting behind other AsyncTasks.
				AsyncTaskHelper.executeAsyncTaskParallel(new SendFeedbackDBTask(getApplicationContext(), appName, feedback, callback), new Void[0]);
			}
		};
	}

	public void showRateAndFeedbackDialog(String text, String lowRateText, int lowRateUpperLimit, int lowRateDelayMs, String dontShowText, String rateButtonText, boolean finishActivity, FeedbackCallback feedbackCallback){
		showRateAndOtherDialog(text, lowRateText, lowRateUpperLimit, lowRateDelayMs, dontShowText, rateButtonText, finishActivity, feedbackCallback, null);
	}

	public void showRateAndContactDialog(boolean finishActivity, LowRateDialogInfo lowRateDialogInfo) {
		showRateAndContactDialog(RATING_DEFAULT_TEXT, RATING_DEFAULT_LOW_RATE_TEXT, RATING_DEFAULT_LOW_RATE_UPPER_LIMIT, RATING_DEFAULT_LOW_RATE_DELAY_MS,
				RATING_DEFAULT_DONT_SHOW_TEXT, RATING_DEFAULT_RATE_BUTTON_TEXT, finishActivity, lowRateDialogInfo);
	}

	public void showRateAndContactDialog(String text, String lowRateText, int lowRateUpperLimit, int lowRateDelayMs, String dontShowText, String rateButtonText, boolean finishActivity, LowRateDialogInfo lowRateDialogInfo) {
		showRateAndOtherDialog(text, lowRateText, lowRateUpperLimit, lowRateDelayMs, dontShowText, rateButtonText, finishActivity, null, lowRateDialogInfo);
	}

	/**
	 * Every field is overwritten, so a callback or contact info from an earlier call does not
	 * carry over. For example, a plain showRateDialog clears both and leaves only the toast path.
	 */
	private void showRateAndOtherDialog(String text, String lowRateText, int lowRateUpperLimit, int lowRateDelayMs, String dontShowText, String rateButtonText, boolean finishActivity, FeedbackCallback feedbackCallback, LowRateDialogInfo contactDialogInfo){
		this.text = text;
		this.lowRateText = lowRateText;
		this.lowRateLimit = lowRateUpperLimit;
		this.lowRateDelayMs = lowRateDelayMs;
		this.dontShowText = dontShowText;
		this.rateButtonText = rateButtonText;
		this.finishActivity = finishActivity;
		this.feedbackCallback = feedbackCallback;
		this.contactDialogInfo = contactDialogInfo;

		// The first call creates the dialog through onCreateDialog; later calls reuse it after
		// onPrepareDialog refreshes the texts.
		showDialog(RATE_DIALOG_ID);
		
		// Set flag that rating dialog was displayed
		setRateDialogEverShownFlag();
		
		// Update last time dialog was shown
		setRateLastShownTime();
	}

	public void showRateDialog(boolean finishActivity) {
		showRateDialog(RATING_DEFAULT_TEXT, RATING_DEFAULT_LOW_RATE_TEXT, RATING_DEFAULT_LOW_RATE_UPPER_LIMIT, RATING_DEFAULT_LOW_RATE_DELAY_MS, RATING_DEFAULT_DONT_SHOW_TEXT, RATING_DEFAULT_RATE_BUTTON_TEXT, finishActivity);
	}
	
	public void showRateDialog(String text, String lowRateText, int lowRateUpperLimit, boolean finishActivity) {
		showRateDialog(text, lowRateText, lowRateUpperLimit, RATING_DEFAULT_LOW_RATE_DELAY_MS, RATING_DEFAULT_DONT_SHOW_TEXT, RATING_DEFAULT_RATE_BUTTON_TEXT, finishActivity);
	}
		
	public void showRateDialog(String text, String lowRateText, int lowRateUpperLimit, int lowRateDelayMs, String dontShowText, String rateButtonText, boolean finishActivity) {
		showRateAndFeedbackDialog(text, lowRateText, lowRateUpperLimit, lowRateDelayMs, dontShowText, rateButtonText, finishActivity, null);
	}

	protected boolean rateApp(Integer resultRequestCode) {
		// Builds the store link from this app's own package name.
		Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		PackageManager packageManager = getPackageManager();
		
		// Starts the store only if some app resolves the link, so no ActivityNotFoundException is
		// thrown. Returns false otherwise.
		if(packageManager.queryIntentActivities(goToMarket, 0).size() > 0) {
			if(resultRequestCode != null) {
				startActivityForResult(goToMarket, resultRequestCode);
			} else {
				startActivity(goToMarket);
			}
			return true;
		}

		return false;
	}

	/**
	 * Finishing after a sent mail is left to onActivityResult; the cancel button, the cancel
	 * action and a missing mail app finish here when finishRateActivity is true.
	 */
	protected void showContactDialog(final LowRateDialogInfo contactDialogInfo, final boolean finishRateActivity) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(contactDialogInfo.titleResId);
		dialogBuilder.setMessage(contactDialogInfo.messageResId);
		dialogBuilder.setPositiveButton(contactDialogInfo.contactButtonResId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				// This MIME type asks for mail apps only.
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{contactDialogInfo.mailAddress});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, contactDialogInfo.mailSubject);
				try {
					startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."), RATE_CONTACT_REQUEST_CODE);
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(RateActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
					if(finishRateActivity) {
						RateActivity.this.finish();
					}
				}
			}
		});
		dialogBuilder.setNegativeButton(contactDialogInfo.cancelButtonResId, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				if(finishRateActivity) {
					RateActivity.this.finish();
				}
			}
		});
		dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				if(finishRateActivity) {
					RateActivity.this.finish();
				}
			}
		});
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
	}



	/**
	 * feedbackCallback must be non-null, since submit calls it directly. The dismiss listener
	 * fires on submit, cancel and back alike, so finishActivity finishes the activity on any exit.
	 */
	public void showFeedbackDialog(final int rate, final FeedbackCallback feedbackCallback, final String title, final String hint, final String okButton, final String okToast, final boolean finishActivity) {
		final EditText inputField = new EditText(this);
    inputField.setMinLines(4);
		inputField.setHint(hint);
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setView(inputField)
				.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String feedback = inputField.getText().toString();
						// rate is boxed to Integer here, so callbacks get a non-null value from
						// this dialog.
						feedbackCallback.onFeedbackObtained(feedback, rate);
						Toast.makeText(getApplication(), okToast, Toast.LENGTH_SHORT).show();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(finishActivity) finish();
			}
		});
		alertDialog.show();
	}
}
