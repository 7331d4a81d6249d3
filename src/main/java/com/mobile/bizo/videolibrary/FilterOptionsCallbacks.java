package com.mobile.bizo.videolibrary;

/**
 * What a FilterOptionsDialog asks of its activity.
 */
public interface FilterOptionsCallbacks {
	/**
	 * The user wants to pick another filter.
	 */
	void onFilterChoiceRequested();

	/**
	 * The user confirmed the options and wants the video saved.
	 */
	void onSaveRequested();
}
