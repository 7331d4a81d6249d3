package com.mobile.bizo.slowmotion;

import android.content.DialogInterface;
import android.widget.Toast;

import com.mobile.bizo.fastmotion.R;
import com.mobile.bizo.videolibrary.FFmpegManager;
import com.mobile.bizo.videolibrary.FilterListAdapter;

/**
 * A tap in the filter list: an unlocked filter becomes the chosen one and the list closes; a
 * locked one only shows a message.
 */
class FilterChoiceClickListener implements DialogInterface.OnClickListener {
	final FilterActivity activity;
	final FilterListAdapter listAdapter;

	FilterChoiceClickListener(FilterActivity activity, FilterListAdapter listAdapter) {
		this.activity = activity;
		this.listAdapter = listAdapter;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		FFmpegManager.Filter filter = listAdapter.getItem(which);
		if (FilterListAdapter.isFilterUnlocked(activity, filter)) {
			activity.editOptions.filter = filter;
			activity.currentFilterIndex = which;
			listAdapter.setSelectedPosition(which);
			dialog.dismiss();
			if (activity.filterDialog != null) {
				activity.filterDialog.refresh();
			}
		} else {
			Toast.makeText(activity, R.string.filter_locked, Toast.LENGTH_SHORT).show();
		}
	}
}
