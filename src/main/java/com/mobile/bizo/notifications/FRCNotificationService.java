package com.mobile.bizo.notifications;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mobile.bizo.common.LocaleHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of {@link ListenableWorker} performing a work of checking if there is any new
 * notification payload to show.
 */
@SuppressWarnings("deprecation")
public class FRCNotificationService extends ListenableWorker {
	protected static final String PREFERENCES_NAME = "FRCNotificationPreferences";
	protected static final String PREF_LAST_SHOWED_ID = "lastShowedId";
	public static final String LOG_TAG = "FRCNotificationService";
	public static final String PARAM_LABEL = "notificationParamLabel";

	protected Data inputData;

	/**
	 * Build a Map<String,String> with only entries from source whose key starts with prefix.
	 * prefix is stripped from each key and the rest is lowercased, so `paramFoo` becomes `foo` (if prefix is `param`).
	 */
	private static Map<String, String> filterPrefixed(String prefix, Map<String, String> source) {
		HashMap<String, String> res = new HashMap<>();
		for (Map.Entry<String, String> e : source.entrySet()) {
			if (e.getKey().startsWith(prefix)) {
				// A key equal to the prefix maps to "", which Payload.localize uses as its
				// language-neutral fallback.
				res.put(e.getKey().substring(prefix.length()).toLowerCase(), e.getValue());
			}
		}
		return res;
	}

	public FRCNotificationService(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
		inputData = workerParams.getInputData();
	}

	/**
	 * Starts a work, which checks FRC parameter with provided label, and shows notification if there is any available, according to the ID (payload's `id` field) of the last shown notification.
	 * Returns true if no problem with scheduling the job occurred, false otherwise.
	 */
	public static boolean schedule(Context context, Class<? extends ListenableWorker> clazz, long period, TimeUnit periodBase, String frcLabel, String tag, Data data) {
		Constraints.Builder constraintsBuilder = new Constraints.Builder();
		constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED); //we use FRC, which needs network, so it doesn't make sense for our job to run without it
		Constraints constraints = constraintsBuilder.build();

		Data.Builder dataBuilder = new Data.Builder();
		if (data != null) {
			dataBuilder.putAll(data);
		}
		// Set after putAll so the label overrides any same-named key in the caller's data.
		dataBuilder.putString(PARAM_LABEL, frcLabel);
		Data data2 = dataBuilder.build();
		PeriodicWorkRequest.Builder workBuilder = new PeriodicWorkRequest.Builder(clazz, period, periodBase)
				.setInputData(data2)
				.addTag(tag)
				.setConstraints(constraints);

		PeriodicWorkRequest work = workBuilder.build();
		try {
			// REPLACE with the tag as unique name cancels an earlier schedule under the same tag,
			// so calling this again changes the period or label. getInstance throws
			// IllegalStateException when WorkManager is not initialised.
			WorkManagerImpl.getInstance(context).enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.REPLACE, work);
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, "start failed", e);
			return false;
		}
		return true;
	}

	protected boolean isNewer(Context context, Payload payload) {
		// A stored id of 0 means nothing has been shown yet; payloads with id 0 or below are never
		// shown.
		return payload.id > getLastShowedId(context);
	}

	public int getLastShowedId(Context context) {
		return getPrefs(context).getInt(PREF_LAST_SHOWED_ID, 0);
	}

	/**
	 * What notification channel id should be set for the fired notification.
	 */
	protected String getChannelId() {
		// With the default id this gives the channel "398".
		return String.valueOf(getNotificationId());
	}

	/**What logic should be executed on click on the notification?
	 * By default the launch intent for this application is built, with optional extras, as defined in payload's `data` section of FRC parameter's JSON.
	 */
	protected Intent buildLaunchIntent(Context context, Payload payload) {
		PackageManager pm = context.getPackageManager();
		Intent i = pm.getLaunchIntentForPackage(context.getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		if (payload.data != null) {
			for (Map.Entry<String, String> item : payload.data.entrySet()) {
				i.putExtra(item.getKey(), item.getValue());
			}
		}

		return i;
	}

	protected SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	protected Payload parsePayload(String jsonObject) {
		try {
			JSONObject jo = new JSONObject(jsonObject);
			HashMap<String, String> res = new HashMap<>();

			Iterator<String> iter = jo.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				try {
					String value = jo.getString(key);
					// Keys are lowercased, so `ID`, `Title` and `titleDE` match the lookups below.
					// Two keys differing only in case collapse into one entry, and the later one
					// wins.
					res.put(key.toLowerCase(), value);
				} catch (JSONException e) {
					// Key wasn't a String; ignore
				}
			}

			//Storing data in temporal fields for safe access
			int id = Integer.parseInt(res.get("id"));
			String title = res.get("title");
			String body = res.get("body");
			// The plain `title` key also matches its own prefix and becomes the "" entry. Example:
			// {"title":"Hi","titlede":"Hallo"} gives {"":"Hi","de":"Hallo"}.
			Map<String, String> localizedTitles = filterPrefixed("title", res);
			Map<String, String> localizedBodies = filterPrefixed("body", res);
			Map<String, String> data = filterPrefixed("data_", res);

			//Validation
			if (TextUtils.isEmpty(title)) {
				throw new RuntimeException("Empty title");
			}
			if (TextUtils.isEmpty(body)) {
				throw new RuntimeException("Empty body");
			}

			return new Payload(id, title, body, localizedTitles, localizedBodies, data);
		} catch (Exception e) {
			// Any parse failure ends here, including a missing or non-numeric `id` and an empty
			// title or body; null makes startWork finish successfully without showing anything.
			Log.e(LOG_TAG, "Failed to parse notification data", e);
		}
		return null;
	}

	public void saveLastShowedId(Context context, int id) {
		getPrefs(context)
				.edit()
				.putInt(PREF_LAST_SHOWED_ID, id)
				.commit();
	}

	protected void showNotification(Context context, Payload payload) {
		Intent intent = buildLaunchIntent(context, payload);
		// Request code 0 plus FLAG_UPDATE_CURRENT means each new notification rewrites the extras
		// of the PendingIntent held by earlier ones. Intent matching ignores extras, so tapping an
		// older notification delivers the newest extras.
		PendingIntent pintent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | Util.getPendingIntentMutabilityFlag(true));

		int icon = context.getApplicationInfo().icon;
		int platformVersionInt = Build.VERSION.SDK_INT;
		String channelId = getChannelId();
		NotificationCompat.Builder nb = new NotificationCompat.Builder(context, channelId);

		nb.setSmallIcon(getSmallIconResId());
		nb.setContentTitle(payload.getTitle()); //Localized
		nb.setContentText(payload.getBody()); //Localized
		nb.setContentIntent(pintent);
		nb.setAutoCancel(true);
		nb.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		nb.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon));

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// From Android O a notification without an existing channel is not shown. Re-creating a
		// channel with the same id keeps the user's settings for it.
		if (platformVersionInt >= Build.VERSION_CODES.O) {
			NotificationChannel nc = new NotificationChannel(channelId, getChannelName(), NotificationManager.IMPORTANCE_DEFAULT);
			nm.createNotificationChannel(nc);
		}
		String tag = String.valueOf(System.currentTimeMillis()); //Somewhat unique, so earlier notifications are not replaced
		nm.notify(tag, getNotificationId(), nb.build());
	}

	/**
	 * Resource id passed to the notification builder as its small icon.
	 */
	protected int getSmallIconResId() {
		return getApplicationContext().getApplicationInfo().icon;
	}

	/**
	 * Human-readable name for the channel, if used
	 */
	protected String getChannelName() {
		return "Other";
	}

	/**
	 * Notification id used for every notification from FRC; the time-based tag keeps them apart.
	 */
	protected int getNotificationId() {
		return 398;
	}

	/**
	 * Notification content parsed from an FRC parameter, with optional per-language titles and bodies.
	 */
	protected static class Payload {
		public final int id;
		private final String title;
		private final String body;
		private Map<String, String> localizedTitles;
		private Map<String, String> localizedBodies;
		public final Map<String, String> data;

		public Payload(int id, String title, String body, Map<String, String> localizedTitles, Map<String, String> localizedBodies, Map<String, String> data) {
			this.id = id;
			this.title = title;
			this.body = body;
			this.localizedTitles = localizedTitles;
			this.localizedBodies = localizedBodies;
			this.data = data;
		}

		private String localize(Map<String, String> localeMap, String defaultValue) {
			String lang = LocaleHelper.getCurrentLanguage();
			String result = localeMap.get(lang);
			if (result == null) {
				// Since parsePayload always puts the plain title/body under "", this normally
				// returns that same value; the default is reached only for maps built elsewhere.
				result = localeMap.get("");
			}
			if (result == null) {
				result = defaultValue;
			}
			return result;
		}

		public String getBody() {
			return localize(localizedBodies, body);
		}

		public String getTitle() {
			return localize(localizedTitles, title);
		}
	}

	/**
	 * SettableFuture and WorkManagerImpl live in androidx.work.impl, which lint flags as
	 * restricted.
	 */
	@SuppressLint("RestrictedApi")
	@Override
	public ListenableFuture<Result> startWork() {
		Context context = getApplicationContext();
		// Completed from the FRC callback; every path must set it, or the work never finishes.
		SettableFuture<Result> result = SettableFuture.create();

		String jobLabel = inputData != null ? inputData.getString(PARAM_LABEL) : null;

		if (TextUtils.isEmpty(jobLabel)) {
			Log.e(LOG_TAG, "No label in job's extras, aborting");
			result.set(new Result.Failure());
			return result;
		}

		FirebaseRemoteConfig frc = FirebaseRemoteConfig.getInstance();

		frc.fetchAndActivate().addOnCompleteListener(new OnCompleteListener<Boolean>() {
			@Override
			public void onComplete(Task<Boolean> task) {
				// onComplete runs whether or not the fetch succeeded, so this reads whatever
				// values are currently active.
				String payloadJson = FirebaseRemoteConfig.getInstance().getString(jobLabel);
				if (TextUtils.isEmpty(payloadJson)) {
					result.set(new Result.Success());
					return;
				}
				Payload payload = parsePayload(payloadJson);
				if (payload == null) {
					result.set(new Result.Success());
					return;
				}

				boolean shouldAdd = isNewer(context, payload);
				if (!shouldAdd) {
					result.set(new Result.Success());
					return;
				}
				showNotification(context, payload);
				// Saved only after posting, so the same payload is not shown again on later runs.
				saveLastShowedId(context, payload.id);
				result.set(new Result.Success());
			}

		});
		return result;
	}
}
