/*
 * Tracks a cross-app promotion in one preference store per package. When promoting, this app
 * writes three values to its own store: the package it promotes, an end time and an MD5 check
 * value over both. Each app then reads the other apps' stores through findPromotingApps and
 * accepts a promotion only if it is addressed to it, not yet expired and its hash matches.
 * showNextPromo picks an app with findPromoToOffer, records the promo, then may post a
 * notification. The notification text uses the remaining time worked out from the same stored
 * records.
 */
package com.mobile.bizo.videolibrary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.Util;
import com.mobile.bizo.preferences.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

public class AppsSharedPreferences {
	/**
	 * Declaration order matters: findPromoToOffer returns the first qualifying constant, and
	 * findPromotingApps checks every constant.
	 */
	public static enum PromoApp {
		REVERSE("com.mobile.bizo.reverse", "Reverse Movie FX", com.mobile.bizo.videolibrary.R.drawable.reverse_promo_icon);

		public final String appPackage;
		public final String name;
		public final int iconResId;
		
		private PromoApp(String appPackage, String name, int iconResId) {
			this.appPackage = appPackage;
			this.name = name;
			this.iconResId = iconResId;
		}
	}
	
	protected static final String logTag = "AppsSharedPreferences";

	protected static final String installedKey = "installed";
	protected static final String proUsedKey = "proUsed";

	/**
	 * These three keys form one record: showNextPromo writes all of them and findPromotingApps
	 * checks all of them together.
	 */
	protected static final String proPromoPackageKey = "proPromoPackage";
	protected static final String proPromoEndKey = "proPromoEnd";
	protected static final String proPromoHashKey = "proPromoHash";

	protected Context context;
	
	public AppsSharedPreferences(Context context) {
		this.context = context;
	}

	/**
	 * The package and end time are wrapped in fixed strings before hashing, so changing any of
	 * them or their order makes every stored promo fail the hash check in findPromotingApps.
	 */
	protected String computePromoHash(String appPackage, long end) {
		String prefix = "4kas02d";
		String suffix = "z9clza2";
		String postfix = "r25nbaw";
		return HashHelper.calculateMD5(prefix+appPackage+suffix+end+postfix);
	}

	protected Intent createPromoIntent(PromoApp app) {
		Intent intent = new Intent(context, DualPromoNotificationBroadcastReceiver.class);
		intent.putExtra("promoApp", app);
		return intent;
	}
	
	protected int getNotificationSmallIcon(PromoApp app) {
		return R.drawable.promo_notification_icon;
	}
	
	protected int getIconResId(PromoApp app) {
		return app.iconResId;
	}

	protected String getRemainingTimeText(PromoApp app) {
		// Show longest period when there are multiple promotions in process
		long end = 0;
		// A store that throws is skipped. If no app passes the checks, end stays 0.
		for(PromoApp other : findPromotingApps(app.appPackage)) {
			try {
				long otherEnd = getPreferences(other.appPackage).getLong(proPromoEndKey, 0);
				end = Math.max(end, otherEnd);
			} catch (RuntimeException e) {
				continue;
			}
		}

		// Capped at the promo duration. If end is 0 or already past, the value is negative.
		long timeToEnd = Math.min(end - System.currentTimeMillis(), getPromoDuration());
		// The hour count never drops below 2. With 30 minutes left, 0.5 rounds to 1 and is raised
		// to 2. A negative time also gives 2. With 47.6 hours left, it rounds to 48.
		long hours = Math.max(2, Math.round(timeToEnd / (60.0*60*1000)));
		return context.getString(R.string.promo_hours_left, hours);
	}

	protected String getPromoTitle(PromoApp app) {
		return context.getString(R.string.promo_notification_title, app.name);
	}

	/**
	 * Returns the other PromoApps whose stored record names appPackage as promoted, has a future
	 * end time and has a matching hash. Its own constant is skipped, and any store that throws is
	 * ignored.
	 */
	public List<PromoApp> findPromotingApps(String appPackage) {
		List<PromoApp> result = new ArrayList<PromoApp>();
		for(PromoApp other : PromoApp.values()) {
			if(appPackage.equals(other.appPackage)) {
				continue;
			}
			try {
				PreferenceStore otherAppPrefs = getPreferences(other.appPackage);
				String promotedPackage = otherAppPrefs.getString(proPromoPackageKey, "");
				if(!promotedPackage.equals(appPackage)) {
					continue;
				}

				long end = otherAppPrefs.getLong(proPromoEndKey, 0);
				// An expired promotion is dropped even though its record stays in the store.
				if(end <= System.currentTimeMillis()) {
					continue;
				}

				// The hash is recomputed from the stored package and end time. A record with a
				// missing, stale or edited hash is rejected.
				if(!otherAppPrefs.getString(proPromoHashKey, "").equals(computePromoHash(promotedPackage, end))) {
					continue;
				}

				result.add(other);
			} catch (RuntimeException e) {
				continue;
			}
		}
		return result;
	}

	protected PreferenceStore getPreferences(String appPackage) {
		// A new PreferenceStore is built on every call, keyed by the target package.
		return new PreferenceStore(context, appPackage, logTag);
	}

	/**
	 * Returns null when every constant is either this app itself or already has pro used. With
	 * only REVERSE declared, it returns null inside that app.
	 */
	public PromoApp findPromoToOffer() {
		for(PromoApp other : PromoApp.values()) {
			if(!context.getPackageName().equals(other.appPackage) && !isProUsed(other.appPackage)) {
				return other;
			}
		}
		return null;
	}

	protected PreferenceStore getOwnPreferences() {
		return getPreferences(context.getPackageName());
	}
	
	public boolean isPromotedHere() {
		return isPromotedPackage(context.getPackageName());
	}

	public boolean isPromotedPackage(String appPackage) {
		return !findPromotingApps(appPackage).isEmpty();
	}

	public boolean isInstalled(String appPackage) {
		try {
			return getPreferences(appPackage).getBoolean(installedKey, false);
		} catch (RuntimeException e) {
			// Assume the app is not installed because we have no info stored
			return false;
		}
	}

	public boolean isProUsed(String appPackage) {
		try {
			return getPreferences(appPackage).getBoolean(proUsedKey, false);
		} catch (RuntimeException e) {
			// Assume the app is not bought because we have no info stored
			return false;
		}
	}
	
	/**
	 * Starts a fresh promo lasting getPromoDuration from now, which replaces any earlier record in
	 * this app's store. It returns the chosen app even when the notification is held back.
	 */
	public PromoApp showNextPromo() {
		final PromoApp app = findPromoToOffer();
		if(app == null) {
			return null;
		}
		try {
			final String appPackage = app.appPackage;
			final long end = System.currentTimeMillis() + getPromoDuration();
			final String promoHash = computePromoHash(appPackage, end);

			// The three writes are separate calls. If one throws after another has succeeded, the
			// method returns null and no notification is posted.
			getOwnPreferences().putLong(proPromoEndKey, end);
			getOwnPreferences().putString(proPromoPackageKey, appPackage);
			getOwnPreferences().putString(proPromoHashKey, promoHash);
		} catch (RuntimeException e) {
			Log.e("AppSharedPreferences", "error launching dual promo", e);
			return null;
		}
		// By default isPromoEligible is true and isPromoSuppressed is false, so the notification
		// is posted unless a subclass overrides one of them.
		if(isPromoEligible(app) && !isPromoSuppressed(app)) {
			postPromoNotification(app);
		}
		return app;
	}
	
	public void setInstalled(boolean value) {
		getOwnPreferences()
			.putBoolean(installedKey, value);
	}

	public void setProUsed(boolean value) {
		getOwnPreferences()
			.putBoolean(proUsedKey, value);
	}

	public void postPromoNotification(PromoApp app) {
		// Title, large icon and remaining-time text come from the overridable getters, and the
		// channel and id come from getChannelId and getNotificationId.
		buildAndShowNotification(context, createPromoIntent(app), getIconResId(app), 
				getNotificationSmallIcon(app), getPromoTitle(app), getRemainingTimeText(app), 
				getChannelId(), getNotificationId());
	}
	
	protected void buildAndShowNotification(Context context, Intent notificationIntent, int largeIconResId, 
			int smallIconResId, String title, String message, String channelId, int notificationId) {
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		int flags = Util.getPendingIntentMutabilityFlag(true) | 0x8000002;
		PendingIntent intent = PendingIntent.getBroadcast(context, 0, notificationIntent, flags);

		int androidVersion = android.os.Build.VERSION.SDK_INT;
		
		// The builder starts without a channel, and a channel is attached only on API 26 and
		// above.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, (String) null);

		builder.setSmallIcon(smallIconResId);
		builder.setContentTitle(title);
		builder.setContentText(message);
		builder.setContentIntent(intent);
		builder.setAutoCancel(true);
		builder.setPriority(NotificationCompat.PRIORITY_HIGH);

		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconResId);
		builder.setLargeIcon(largeIcon);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26. Here the channel id also serves as its
		// visible name, and the channel is re-registered on each post.
		if (androidVersion >= 26) {
			int importance = NotificationManager.IMPORTANCE_DEFAULT;

			NotificationChannel channel = new NotificationChannel(channelId, channelId, importance);
			builder.setChannelId(channelId);
			notificationManager.createNotificationChannel(channel);
		}
		Notification notification = builder.build();
		// A fixed id is used, so each post replaces the previous promo notification.
		notificationManager.notify(notificationId, notification);
	}

	/**
	 * @return time to offer particular promo until switching to next one in milliseconds
	 */
	protected long getPromoDuration() {
		return 48 * 60*60*1000;
	}
	
	protected String getChannelId() {
		return "PROMOTIONS";
	}
	
	protected int getNotificationId() {
		return 1381;
	}
	
	protected boolean isPromoSuppressed(PromoApp app) {
		return false;
	}
	
	protected boolean isPromoEligible(PromoApp app) {
		return true;
	}
}
