package com.mobile.bizo.slowmotion;

import android.app.Activity;
import android.content.Intent;

import com.mobile.bizo.videolibrary.VideoLibraryApp;

/**
 * Application of the speed editors: the menu is SlowMotionVideoEditor, whose simple choice opens
 * SlowMotionFrameChooser and whose advanced choice opens getAdvancedEditor().
 */
public class SlowMotionApp extends VideoLibraryApp {

	/**
	 * The advanced editor, or null when the app has none.
	 */
	public Class<? extends Activity> getAdvancedEditor() {
		return FilterActivity.class;
	}

	/**
	 * False: SlowMotionFrameChooser saves with its own SaveAction instead of the shared save flow.
	 */
	public boolean useDefaultSaving() {
		return false;
	}

	@Override
	public Class<? extends Activity> getEditorActivityClass() {
		return SlowMotionVideoEditor.class;
	}

	@Override
	public Intent createFrameChooserIntent() {
		return new Intent(getApplicationContext(), SlowMotionFrameChooser.class);
	}
}
