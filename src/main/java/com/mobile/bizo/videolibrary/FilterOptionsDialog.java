/*
 * Builds an AlertDialog with a filter button and two check boxes that write their state straight
 * into the given OptionsData, so the caller sees every change without a separate save step. The
 * filter button and the positive button only forward to the callbacks, and the filter itself is
 * chosen elsewhere. Once options.filter changes, the caller calls refresh to show it.
 * setEditingLocked stores the flag and refreshes, which disables all three controls.
 */
package com.mobile.bizo.videolibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

/**
 * Save options of the filter editor: the filter, HD output and the movie's own audio, written
 * straight into the OptionsData it is given. While editing is locked the options can't be
 * changed.
 */
public class FilterOptionsDialog extends AlertDialog {
	protected final FilterOptionsCallbacks callbacks;
	/**
	 * Shared with the caller by reference, and the check box listeners change it in place.
	 */
	protected final OptionsDialog.OptionsData options;
	protected Button filterButton;
	protected CheckBox hdCheckBox;
	protected CheckBox audioCheckBox;
	protected boolean editingLocked;

	public FilterOptionsDialog(Context context, FilterOptionsCallbacks callbacks, OptionsDialog.OptionsData options) {
		super(context);
		this.callbacks = callbacks;
		this.options = options;

		setTitle(R.string.filter_options_title);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);

		filterButton = new Button(context);
		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FilterOptionsDialog.this.callbacks.onFilterChoiceRequested();
			}
		});
		content.addView(filterButton);

		hdCheckBox = new CheckBox(context);
		hdCheckBox.setText(R.string.filter_options_hd);
		// Fires on user taps and also when refresh calls setChecked; in that case it just writes
		// back the value refresh has just read.
		hdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				FilterOptionsDialog.this.options.hdEnabled = isChecked;
			}
		});
		content.addView(hdCheckBox);

		audioCheckBox = new CheckBox(context);
		audioCheckBox.setText(R.string.filter_options_movie_audio);
		audioCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				FilterOptionsDialog.this.options.includeMovieAudio = isChecked;
			}
		});
		content.addView(audioCheckBox);
		setView(content);

		setButton(BUTTON_POSITIVE, context.getString(R.string.filter_options_save), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				FilterOptionsDialog.this.callbacks.onSaveRequested();
			}
		});
		// A null listener makes the negative button only close the dialog.
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
		// Runs last, after all three controls exist, because refresh touches each of them.
		refresh();
	}

	/**
	 * Shows the options' current values, e.g. after another filter was chosen.
	 */
	public void refresh() {
		// A null filter is shown as NONE, and options itself is left unchanged.
		FFmpegManager.Filter filter = options.filter != null ? options.filter : FFmpegManager.Filter.NONE;
		filterButton.setText(getContext().getString(R.string.filter_options_filter, filter.getLocalizedName(getContext())));
		hdCheckBox.setChecked(options.hdEnabled);
		audioCheckBox.setChecked(options.includeMovieAudio);
		filterButton.setEnabled(!editingLocked);
		hdCheckBox.setEnabled(!editingLocked);
		audioCheckBox.setEnabled(!editingLocked);
	}

	public void setEditingLocked(boolean editingLocked) {
		this.editingLocked = editingLocked;
		refresh();
	}
}
