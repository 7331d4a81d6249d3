package com.mobile.bizo.slowmotion;

import com.mobile.bizo.videolibrary.FilterOptionsCallbacks;

/**
 * The options dialog's requests: a filter choice opens the filter list, a save locks editing and
 * starts the save.
 */
class FilterDialogCallbacks implements FilterOptionsCallbacks {
	final FilterActivity activity;

	FilterDialogCallbacks(FilterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFilterChoiceRequested() {
		activity.showDialog(FilterActivity.DIALOG_FILTER_CHOICE);
	}

	@Override
	public void onSaveRequested() {
		activity.setEditingLock();
		activity.startSaveTask();
	}
}
