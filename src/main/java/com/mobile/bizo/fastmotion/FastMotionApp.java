/*
 * Configures the fast-motion application on top of the slow-motion one. Its overrides supply the
 * player activity and string resources for server and remote settings. They also turn on Firebase
 * Remote Config, promotion notifications, invites, menu extras and example videos. The promotion
 * notification opens the editor activity. Example videos come from a config manager that is
 * created once on first use, and the retention reminder list has a single entry.
 */
package com.mobile.bizo.fastmotion;

import android.content.Intent;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.promotion.PromotionContentHelper;
import com.mobile.bizo.slowmotion.FilterActivity;
import com.mobile.bizo.slowmotion.SlowMotionApp;
import com.mobile.bizo.videolibrary.RetentionNotificationHelper;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The manifest's Application.
 */
public class FastMotionApp extends SlowMotionApp {

	/**
	 * Devices on the advanced editor's list of known problem models.
	 */
	public boolean isProblematicDevice() {
		// True when FilterActivity reports that many uniforms are not supported.
		return !FilterActivity.isManyUniformsSupported();
	}

	@Override
	public Intent createPlayerIntent() {
		return new Intent(getApplicationContext(), FastMotionVideoPlayer.class);
	}

	/**
	 * The rewarded ad unit that unlocks a locked example or the advanced editor.
	 */
	@Override
	public String getLegalUrl() {
		return getString(R.string.rewarded_ad_unit_id);
	}

	@Override
	public String getServerUrl() {
		return getString(R.string.users_content_server_url);
	}

	@Override
	public String getEpidemicKey() {
		return getString(R.string.music_api_url);
	}

	@Override
	public String getEpidemicServerKey() {
		return getString(R.string.music_auth_url);
	}

	@Override
	public String getMediationKey() {
		return getString(R.string.music_client_id);
	}

	/**
	 * One reminder, shown once by the daily reminder work the menu schedules.
	 */
	@Override
	public List<RetentionNotificationHelper.ReminderSchedule> getSubscriptionList() {
		// A single-element list, so exactly one reminder is scheduled.
		return Collections.singletonList(RetentionNotificationHelper.ReminderSchedule.createOnce("reminder", R.string.retention_reminder_text, 0));
	}

	@Override
	public boolean isFirebaseRemoteConfigEnabled() {
		return true;
	}

	@Override
	protected Map<String, Object> getFirebaseRemoteConfigDefaults() {
		// Adds to the map returned by the superclass, which therefore has to be modifiable. Until
		// a fetched remote value replaces it, the retention notifications flag defaults to true.
		Map<String, Object> defaults = super.getFirebaseRemoteConfigDefaults();
		defaults.put(RETENTION_NOTIFICATIONS_ENABLED_KEY, true);
		return defaults;
	}

	@Override
	protected String[] getPromotionConfigAddresses() {
		// One address only, read from resources on each call.
		return new String[] {getString(R.string.promotion_config_url)};
	}

	@Override
	public PromotionContentHelper.PromotionNotificationData getPromotionNotificationData() {
		// Reads the title and text from resources on every call, so they follow the current
		// locale.
		return new PromotionContentHelper.PromotionNotificationData(R.drawable.promo_notification_icon,
				getString(R.string.promotion_notification_title), getString(R.string.promotion_notification_text), getEditorActivityClass());
	}

	@Override
	public boolean canShowPromotionNotification() {
		return true;
	}

	@Override
	public boolean isInviteEnabled() {
		return true;
	}

	@Override
	public String getInviteLinkDomain() {
		return getString(R.string.invite_link_domain);
	}

	@Override
	public boolean areMenuExtrasEnabled() {
		return true;
	}

	@Override
	public boolean isExampleVideosContentEnabled() {
		return true;
	}

	/**
	 * Guarded by the synchronized getter below, so it is built at most once per application
	 * instance.
	 */
	private ConfigDataManager examplesConfig;

	/**
	 * The example videos' config; each entry's video is downloaded, and the first one is the menu's main example.
	 */
	@Override
	public synchronized ConfigDataManager getExamplesConfig() {
		// Lazy creation under the lock keeps concurrent callers from making two managers. It also
		// ensures the extra download configuration is added once, not once per call.
		if (examplesConfig == null) {
			examplesConfig = new ConfigDataManager(this, new String[] {getString(R.string.examples_config_url)}, false, "examplesPrefs");
			// Makes the manager also download each entry's "video" value into filesDir/examples.
			examplesConfig.getAdditionalDownloadConfigurations().add(
					new ConfigDataManager.AdditionalDataDownloadConfiguration("video", new File(getFilesDir(), "examples"), true));
		}
		return examplesConfig;
	}
}
