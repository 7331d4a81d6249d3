/*
 * Keeps the looping background music in step with the activity lifecycle. Music starts only once
 * the activity is both resumed and focused, whichever comes last. The continueMusic flag decides
 * whether the next onPause leaves the music running, for example when another activity is started
 * through the keep-music helpers.
 */
package com.mobile.bizo.videolibrary;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public abstract class BaseMusicActivity extends BaseActivity {
	protected static final String SOUND_ENABLED_KEY = "soundEnabled"; 
	protected static final String CONTINUE_MUSIC_KEY = "continueMusic";

	protected static final String SOUND_PREFERENCES_NAME = "soundPreferences";
	
	protected boolean defaultContinueMusic = true;
	
	/**
	 * This flag is set true just before starting another activity, read in onPause, and cleared
	 * after each onResume. It also survives recreation through the saved state.
	 */
	protected boolean continueMusic = defaultContinueMusic;
	protected boolean windowFocused;
	
	protected boolean activityResumed;
	
	private SharedPreferences getSoundPreferences() {
		return getSharedPreferences(SOUND_PREFERENCES_NAME, MODE_PRIVATE);
	}
	
	protected boolean startMusicIfEnabled() {
		if(isSoundEnabled()) {
			MusicManager.playLooping(this);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onBackPressed() {
		//reset default value for next startup
		continueMusic = defaultContinueMusic;
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(savedInstanceState != null) {
			continueMusic = savedInstanceState.getBoolean(CONTINUE_MUSIC_KEY, continueMusic);
		}
	}
	
	@Override
	protected void onPause() {
		activityResumed = false;
		super.onPause();
		if(!continueMusic) {
			pauseMusic();
		}
	}

	@Override
	protected void onResume() {
		activityResumed = true;
		// If focus has not arrived yet, onWindowFocusChanged starts the music later.
		if(windowFocused) {
			startMusicIfEnabled();
		}
		super.onResume();
		// The flag is cleared after resuming, so later pauses stop the music unless a keep-music
		// launch sets it again.
		continueMusic = false;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if(outState != null) {
			outState.putBoolean(CONTINUE_MUSIC_KEY, continueMusic);
		}
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		windowFocused = hasFocus;
		if(activityResumed && hasFocus) {
			startMusicIfEnabled();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	protected boolean isSoundEnabled() {
		// A missing key counts as enabled.
		return getSoundPreferences().getBoolean(SOUND_ENABLED_KEY, true); 
	}

	protected void pauseMusic() {
		MusicManager.pause();
	}
	
	protected void setSoundEnabled(boolean enabled) {
		// commit writes the change synchronously before playback is switched.
		getSoundPreferences().edit().putBoolean(SOUND_ENABLED_KEY, enabled).commit();
		
		if(enabled) {
			startMusicIfEnabled();
		} else {
			pauseMusic();
		}
	}
	
	protected void startActivityKeepMusic(Intent intent, boolean continueMusic) {
		this.continueMusic = continueMusic;
		startActivity(intent);
	}
	
	protected void startActivityForResultKeepMusic(Intent intent, int requestCode, boolean continueMusic) {
		this.continueMusic = continueMusic;
		startActivityForResult(intent, requestCode);
	}
}
