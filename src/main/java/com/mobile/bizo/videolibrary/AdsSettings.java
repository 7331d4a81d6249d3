package com.mobile.bizo.videolibrary;

/**
 * Ad state the menu reports to the application: whether the menu is active and whether the user
 * has the full version.
 */
public class AdsSettings {
	protected boolean menuActive;
	protected boolean fullVersion;

	public void setMenuActive(boolean menuActive) {
		this.menuActive = menuActive;
	}

	public void setFullVersion(boolean fullVersion) {
		this.fullVersion = fullVersion;
	}
}
