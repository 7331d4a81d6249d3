package com.mobile.bizo.fastmotion;

import android.content.Intent;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.slowmotion.FilterActivity;
import com.mobile.bizo.slowmotion.SlowMotionApp;

import java.io.File;

/**
 * The manifest's Application.
 */
public class FastMotionApp extends SlowMotionApp {

	/**
	 * Devices on the advanced editor's list of known problem models.
	 */
	public boolean isProblematicDevice() {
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

	private ConfigDataManager examplesConfig;

	/**
	 * The example videos' config; each entry's video is downloaded, and the first one is the menu's main example.
	 */
	@Override
	public synchronized ConfigDataManager getExamplesConfig() {
		if (examplesConfig == null) {
			examplesConfig = new ConfigDataManager(this, new String[] {getString(R.string.examples_config_url)}, false, "examplesPrefs");
			examplesConfig.getAdditionalDownloadConfigurations().add(
					new ConfigDataManager.AdditionalDataDownloadConfiguration("video", new File(getFilesDir(), "examples"), true));
		}
		return examplesConfig;
	}
}
