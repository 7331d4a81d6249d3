/*
 * Full-screen dialog that edits a caller-supplied OptionsData object: HD, movie-audio inclusion,
 * background music and filter. Taps either change fields on that object and redraw the matching
 * view, or hand off to the listener for filter, music and upgrade choices. Public setters let
 * results be written back into the same object. The refresh methods skip view updates until
 * onCreate has found the views, so setters can run before the dialog is shown and onCreate then
 * draws the stored state.
 */
package com.mobile.bizo.videolibrary;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.Toast;

import com.mobile.bizo.common.Util;

import java.io.File;
import java.io.Serializable;

public class OptionsDialog extends Dialog {

	public interface OptionsListener {

		void onDismissed();
		void onFilterRequested();
		void onMusicRequested();
		void onUpgradeRequested();
		boolean isUpgradeBlocked();
	}

	/**
	 * Serializable holder of the chosen settings; includeMovieAudio starts true, the other flags
	 * false and the references null. enableHDWhenProPurchased is set when an HD tap leads to an
	 * upgrade request instead of turning HD on.
	 */
	public static class OptionsData implements Serializable {

		private static final long serialVersionUID = 1L;

		public boolean hdEnabled;
		public boolean includeMovieAudio = true;
		public MusicFileEntry musicFileEntry;
		public boolean musicFileEnabled;
		public FFmpegManager.Filter filter;

		public boolean enableHDWhenProPurchased;

		/**
		 * Gives a file only when an entry is set and enabled, so an entry that is kept but
		 * switched off yields null.
		 */
		public File getMusicFile() {
			return musicFileEntry != null && musicFileEnabled ? musicFileEntry.getMusicFile() : null;
		}
	}

	protected OptionsData options2;
	protected Button hdButton;
	protected Button musicButton;
	protected View musicToggle;
	protected OptionsListener listener;
	protected Button options;
	protected View filterToggle;

	public OptionsDialog(Context context, OptionsListener listener, OptionsData options) {
		super(context, android.R.style.Theme_Dialog);

		this.listener = listener;
		this.options2 = options;
	}

	public OptionsData getOptions() {
		return options2;
	}

	public OptionsListener getListener() {
		return listener;
	}

	public FFmpegManager.Filter getFilter() {
		return options2.filter;
	}

	protected int getLayoutId() {
		return R.layout.options_dialog;
	}

	public MusicFileEntry getMusicFileEntry() {
		return options2.musicFileEntry;
	}

	public boolean isEnableHDWhenProPurchased() {
		return options2.enableHDWhenProPurchased;
	}

	public boolean isHdEnabled() {
		return options2.hdEnabled;
	}

	public boolean isIncludeMovieAudio() {
		return options2.includeMovieAudio;
	}

	public boolean isMusicFileEnabled() {
		return options2.musicFileEnabled;
	}

	public void setEnableHDWhenProPurchased(boolean enableHDWhenProPurchased) {
		options2.enableHDWhenProPurchased = enableHDWhenProPurchased;
	}

	public void setFilter(FFmpegManager.Filter filter) {
		options2.filter = filter;
		refreshFilter();
	}

	public void setHdEnabled(boolean enabled) {
		options2.hdEnabled = enabled;
		refreshHd();
	}

	public void setMusicFileEnabled(boolean enabled) {
		options2.musicFileEnabled = enabled;
		refreshMusic(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Orientation comes from raw screen pixels, so a square screen counts as landscape.
		boolean portrait = getContext().getResources().getDisplayMetrics().heightPixels
				> getContext().getResources().getDisplayMetrics().widthPixels;
		float k = getScaleFactor(portrait);

		// Width starts at 92% of the screen, height is width times k capped at 85% of screen
		// height, and the window width is then recomputed as height / k to keep the ratio. Example
		// 1000x2000 portrait: k=1.1, width 920, height min(1700, 1012)=1012, window 920x1012.
		// Landscape 2000x1000: k=0.43, width 1840, height min(850, 791)=791, window width 791/0.43
		// = 1839.
		int width = (int) (0.92f * getContext().getResources().getDisplayMetrics().widthPixels);
		int height = (int) Math.min(getContext().getResources().getDisplayMetrics().heightPixels * 0.85f, width * k);
		// The content view must be set before any findViewById call below, or they return null.
		setContentView(getLayoutId());
		getWindow().setLayout((int) (height / k), height);

		filterToggle = findViewById(R.id.options_filter_toggle);
		options = (Button) findViewById(R.id.options_filter_button);
		options.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onFilterRequested();
			}
		});
		filterToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the whole toggle row acts as a tap on the filter button.
				options.performClick();
			}
		});
		Util.adjustTextSize(options, 0.35f);
		refreshFilter();

		hdButton = (Button) findViewById(R.id.options_hd_button);

		hdButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without the full version or an ad-unlocked HD, a tap never turns HD on: a
				// blocked upgrade shows a toast, otherwise the wish is remembered and the listener
				// is asked to upgrade.
				if (!UsageManager.isFullVersion(getContext()) && !UsageManager.isHdAdUnlocked(getContext())) {
					if (listener.isUpgradeBlocked()) {
						Toast.makeText(getContext(), R.string.options_hd_blocked, Toast.LENGTH_SHORT).show();
						return;
					}
					options2.enableHDWhenProPurchased = true;
					listener.onUpgradeRequested();
					return;
				}
				// The new state is the inverse of the button's selected state, which refreshHd
				// keeps equal to hdEnabled.
				options2.hdEnabled = !hdButton.isSelected();
				refreshHd();
			}
		});
		refreshHd();
		Util.adjustCompoundDrawablesSize(hdButton, 0.65f, 0.3f);
		Util.adjustTextSize(hdButton, 0.35f);

		final CheckedTextView audioToggle = (CheckedTextView) findViewById(R.id.options_include_audio);
		Util.adjustCompoundDrawablesSize(audioToggle, 0.9f, 0.3f);
		Util.adjustTextSize(audioToggle, 0.35f);
		audioToggle.setChecked(options2.includeMovieAudio);
		audioToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The view is toggled here and its new checked state copied into the options.
				audioToggle.toggle();
				options2.includeMovieAudio = audioToggle.isChecked();
			}
		});

		musicToggle = findViewById(R.id.options_music_toggle);
		musicButton = (Button) findViewById(R.id.options_music_button);
		Util.adjustTextSize(musicButton, 0.35f);
		musicButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.onMusicRequested();
			}
		});
		musicToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no music chosen, tapping the toggle opens the music picker instead of
				// switching on an empty choice.
				if (options2.musicFileEntry != null) {
					setMusicFileEnabled(!isMusicFileEnabled());
				} else {
					musicButton.performClick();
				}
			}
		});
		refreshMusic(false);

		ViewGroup contents = (ViewGroup) findViewById(R.id.options_close_area);
		contents.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only this area both dismisses the dialog and notifies the listener.
				dismiss();
				listener.onDismissed();
			}
		});
	}

	public void setMusicFileEntry(MusicFileEntry entry) {
		options2.musicFileEntry = entry;
		// Choosing an entry switches music on; passing null clears it and switches it off.
		options2.musicFileEnabled = entry != null;
		refreshMusic(true);
	}

	public void refreshFilter() {
		// A null filter is shown as NONE, which also leaves the toggle unselected.
		FFmpegManager.Filter filter = options2.filter != null ? options2.filter : FFmpegManager.Filter.NONE;
		// Before onCreate these views are null; the value stays stored and onCreate's refresh call
		// draws it.
		if (filterToggle != null && options != null) {
			filterToggle.setSelected(filter != FFmpegManager.Filter.NONE);
			options.setText(filter.getNameResId());
		}
	}

	public void refreshHd() {
		if (hdButton != null) {
			hdButton.setSelected(options2.hdEnabled);
			// The label is the HD string, " | ", then the enabled or disabled string.
			hdButton.setText(
					getContext().getString(R.string.options_hd) + " | " + getContext().getString(options2.hdEnabled ? R.string.options_hd_enabled : R.string.options_hd_disabled));
		}
	}

	public void refreshMusic(boolean resetMusic) {
		if (musicToggle != null && musicButton != null) {
			// Music counts as selected only with both an entry and the enabled flag, matching
			// getMusicFile.
			boolean selected = options2.musicFileEntry != null && options2.musicFileEnabled;
			musicToggle.setSelected(selected);
			musicButton.setText(selected ? options2.musicFileEntry.getName() : getContext().getString(R.string.options_no_music));
		}
	}

	public void reset() {
	}

	// Ratio of the dialog's height to its width
	protected float getScaleFactor(boolean portrait) {
		return portrait ? 1.1f : 0.43f;
	}
}
