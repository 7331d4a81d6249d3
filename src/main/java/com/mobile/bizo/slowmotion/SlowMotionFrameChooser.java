/*
 * Adds a constant slow-motion speed to the frame chooser and saves the trimmed clip at that speed.
 * The speed lives in the options data as SlowMotionOptionsData, which createDefaultOptions
 * supplies and both the options dialog and the speed dialog edit. The speed dialog is built once
 * in onCreateDialog and set from the stored speed in onPrepareDialog each time it is shown, so
 * onPrepareDialog relies on the seek bar field set during creation. When saving starts,
 * createEditorTask turns the speed, the trim times and the audio path from the intent into a
 * SaveEditorTask.
 */
package com.mobile.bizo.slowmotion;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mobile.bizo.common.LinearProgressFloatConverter;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.fastmotion.OptionsSpeedDialog;
import com.mobile.bizo.fastmotion.R;
import com.mobile.bizo.fastmotion.SaveEditorTask;
import com.mobile.bizo.fastmotion.TempoData;
import com.mobile.bizo.videolibrary.EditorTask;
import com.mobile.bizo.videolibrary.FrameChooser;
import com.mobile.bizo.videolibrary.MusicFileEntry;
import com.mobile.bizo.videolibrary.OptionsDialog;

import java.io.File;
import java.util.Locale;

public class SlowMotionFrameChooser extends FrameChooser {
    
	/**
	 * Dialog id passed to showDialog; onCreateDialog and onPrepareDialog handle only this id
	 * themselves and hand every other id to the superclass.
	 */
	protected static final int SPEED_DIALOG_ID = 101231; 
	
	protected static final float MIN_SPEED = 1.2f;
	protected static final float DEFAULT_SPEED = 3f;
	protected static final float MAX_SPEED = 5f;
	
	/**
	 * Maps seek-bar progress to speeds from MIN_SPEED to MAX_SPEED and back, with DEFAULT_SPEED
	 * passed as its default; used with the 1000-step bar in the speed dialog.
	 */
	protected LinearProgressFloatConverter speedConverter = new LinearProgressFloatConverter(MIN_SPEED, DEFAULT_SPEED, MAX_SPEED);
	
	protected SeekBar speedSeekBar;
	protected TextView currentValueView;
	
	@Override
	protected OptionsDialog createOptionsDialog() {
		return new OptionsSpeedDialog(this, createOptionsListener(), getSlowMotionOptionsData());
	}

	protected boolean useDefaultSaving() {
		return getSlowMotionApp().useDefaultSaving();
	}

	@Override
	protected void onSaveClicked() {
		// With default saving off, a press is ignored while an editor task runs; otherwise the
		// same SaveAction object fills both callback roles of the write-permission request.
		if(!useDefaultSaving()) {
			if(!isEditorTaskRunning()) {
				SaveAction saveAction = new SaveAction(this);
				requestWriteExternalPermissionOrRun(saveAction, saveAction);
			}
		} else {
			super.onSaveClicked();
		}
	}

	protected SlowMotionApp getSlowMotionApp() {
		return (SlowMotionApp) getVideoLibraryApp();
	}

	protected OptionsSpeedDialog.SlowMotionOptionsData getSlowMotionOptionsData() {
		// This cast holds only because createDefaultOptions always creates this subtype.
		return (OptionsSpeedDialog.SlowMotionOptionsData) optionsData;
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		if(id == SPEED_DIALOG_ID) {
			ViewGroup dialogContent = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.speed_dialog, null);
			
			((TextView)dialogContent.findViewById(R.id.min_value)).setText(formatSpeed(MIN_SPEED));
			((TextView)dialogContent.findViewById(R.id.max_value)).setText(formatSpeed(MAX_SPEED));
			
			currentValueView = (TextView) dialogContent.findViewById(R.id.current_value);
			
			speedSeekBar = (SeekBar) dialogContent.findViewById(R.id.seek_bar);
			// Progress runs from 0 to 1000, so the converter works with 1001 positions between the
			// minimum and maximum speed.
			speedSeekBar.setMax(1000);
			speedSeekBar.setOnSeekBarChangeListener(new SpeedSeekBarListener(this));
			
			AlertDialog result = new AlertDialog.Builder(this)
		        .setTitle(R.string.speed_dialog_title)
		        .setMessage(R.string.speed_dialog_message)
		        .setView(dialogContent)
		        .setPositiveButton(android.R.string.ok, new SpeedDialogOkListener(this))
		        .setNegativeButton(android.R.string.cancel, null).create();
	        
			return result;
		} 
		
		return super.onCreateDialog(id, bundle);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
		if(id == SPEED_DIALOG_ID) {
			float currentSpeed = getSlowMotionOptionsData().speed;
			
			// Runs on every showing, after onCreateDialog has set speedSeekBar, and positions the
			// bar from the speed currently held in the options data.
			speedSeekBar.setProgress(speedConverter.valueToProgress(currentSpeed, speedSeekBar.getMax()));
		}
		
		super.onPrepareDialog(id, dialog, bundle);
	}

	@Override
	protected EditorTask createEditorTask() {
		float speed = getSlowMotionOptionsData().speed;
		
		// Both points get the same speed, so the tempo is constant across the selection. Their x
		// values are trim times normalised to 0..1; for example, 3000 to 9000 ms of 12000 ms give
		// 0.25 and 0.75. This constructor stores y as given, without clamping it.
		TempoData tempoData = new TempoData(TempoData.DEFAULT_MIN_GAP, 10, (float) startTimeMs / (float) durationMs,
				speed, ((float)endTimeMs)/((float)durationMs), speed);
         
		String audioPath = getIntent().getStringExtra("source_audio_filepath");
		
		// A missing extra becomes an empty path so SaveEditorTask always gets a non-null string;
		// SlowMotionVideoEditor also sends an empty string when no audio file exists.
		if(audioPath == null) {
			Log.e("SlowMotionFrameChooser", "audioPath null!");
			audioPath = "";
		}
		
		MusicFileEntry musicFileEntry = optionsData.musicFileEntry;
		// Null when no music entry was chosen.
		File movieAudio = musicFileEntry != null ? musicFileEntry.getMusicFile() : null;
		
		return new SaveEditorTask(this, new File(sourceVideoPath), durationMs, sourceVideoResolution, sourceVideoRotation, tempoData, audioPath, optionsData.hdEnabled, optionsData.filter, optionsData.includeMovieAudio, movieAudio, isWatermarkPromptEnabled());
	}

	@Override
	protected OptionsDialog.OptionsData createDefaultOptions() {
		return new OptionsSpeedDialog.SlowMotionOptionsData();
	}
	
	protected void showOptionsDialog() {
		showDialog(DIALOG_OPTIONS);
	}

	/**
	 * The speed must be stored before starting, because createEditorTask reads it back from the
	 * options data.
	 */
	protected void startSaveWithSpeed(float speed) {
		getSlowMotionOptionsData().speed = speed;
		startSaveTask();
	}

	protected String formatSpeed(float speed) {
		// Locale.US keeps a dot as the decimal separator whatever the device locale; 1.2f shows as
		// 1.20.
		return String.format(Locale.US, "%.2f", speed);
	}
}
