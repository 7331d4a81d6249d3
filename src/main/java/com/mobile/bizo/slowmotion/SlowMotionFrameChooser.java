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
import com.mobile.bizo.fastmotion.R;
import com.mobile.bizo.videolibrary.BaseSaveTask;
import com.mobile.bizo.videolibrary.FrameChooser;
import com.mobile.bizo.videolibrary.MusicFileEntry;
import com.mobile.bizo.videolibrary.OptionsController;
import com.mobile.bizo.videolibrary.OptionsDialog$OptionsData;

import java.io.File;
import java.util.Locale;

public class SlowMotionFrameChooser extends FrameChooser {
    
	protected static final int SPEED_DIALOG_ID = 101231; 
	
	protected static final float MIN_SPEED = 1.2f;
	protected static final float DEFAULT_SPEED = 3f;
	protected static final float MAX_SPEED = 5f;
	
	protected LinearProgressFloatConverter speedConverter = new LinearProgressFloatConverter(MIN_SPEED, DEFAULT_SPEED, MAX_SPEED);
	
	protected SeekBar speedSeekBar;
	protected TextView currentValueView;
	
	@Override
	protected OptionsController createOptionsController() {
		return new SlowMotionOptionsController(this, getOptionsContainer(), getSlowMotionOptionsData());
	}

	@Override
	protected boolean useDefaultSaving() {
		// The app decides whether the shared superclass save flow or this class's own SaveAction
		// is used.
		return getSlowMotionApp().useDefaultSaving();
	}

	@Override
	protected void onSave() {
		// On the custom path, a new SaveAction starts only when no save is running, so a repeated
		// tap does not queue a second save. The same action is passed for both callbacks.
		if(!useDefaultSaving()) {
			if(!isSaving()) {
				SaveAction saveAction = new SaveAction(this);
				requestWriteExternalPermissionOrRun(saveAction, saveAction);
			}
		} else {
			super.onSave();
		}
	}

	protected SlowMotionApp getSlowMotionApp() {
		return (SlowMotionApp) getApp();
	}

	protected OptionsSpeedDialog$SlowMotionOptionsData getSlowMotionOptionsData() {
		// This cast holds only because createOptionsData always creates this subtype.
		return (OptionsSpeedDialog$SlowMotionOptionsData) optionsData;
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		if(id == SPEED_DIALOG_ID) {
			ViewGroup dialogContent = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.speed_dialog, null);
			
			((TextView)dialogContent.findViewById(R.id.min_value)).setText(formatSpeed(MIN_SPEED));
			((TextView)dialogContent.findViewById(R.id.max_value)).setText(formatSpeed(MAX_SPEED));
			
			currentValueView = (TextView) dialogContent.findViewById(R.id.current_value);
			
			speedSeekBar = (SeekBar) dialogContent.findViewById(R.id.seek_bar);
			// The seek bar has 1000 steps, and speedConverter maps them onto the 1.2 to 5 speed
			// range.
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
			
			// The bar is reset from the stored speed each time the dialog opens, so changes
			// dropped with Cancel are not shown.
			speedSeekBar.setProgress(speedConverter.valueToProgress(currentSpeed, speedSeekBar.getMax()));
		}
		
		super.onPrepareDialog(id, dialog, bundle);
	}

	@Override
	protected BaseSaveTask createSaveTask() {
		float speed = getSlowMotionOptionsData().speed;
		
		// Both points get the same speed, so the tempo is constant across the selection. Their x
		// values are frame positions normalised to 0..1; for example, frames 30 to 90 of 120 give
		// 0.25 and 0.75. This constructor stores y as given, without clamping it.
		TempoData tempoData = new TempoData(TempoData.DEFAULT_MIN_STEP, 10, (float) startFrame / (float) framesCount,
				speed, ((float)endFrame)/((float)framesCount), speed);
         
		String audioPath = getIntent().getStringExtra("source_audio_filepath");
		
		// If the extra is missing, an empty path is used and the save still goes ahead.
		if(audioPath == null) {
			Log.e("SlowMotionFrameChooser", "audioPath null!");
			audioPath = "";
		}
		
		MusicFileEntry musicFileEntry = optionsData.musicFileEntry;
		// There is no movie audio file when no music entry was chosen.
		File movieAudio = musicFileEntry != null ? musicFileEntry.getFile() : null;
		
		return new SaveEditorTask(this, new File(videoPath), framesCount, frameWidth, frameHeight, tempoData, audioPath, optionsData.hdEnabled, optionsData.filter, optionsData.includeMovieAudio, movieAudio);
	}

	@Override
	protected OptionsDialog$OptionsData createOptionsData() {
		return new OptionsSpeedDialog$SlowMotionOptionsData();
	}
	
	protected String formatSpeed(float speed) {
		// Locale.US keeps the decimal point a dot on every device; for example, 1.2 gives "1.20".
		return String.format(Locale.US, "%.2f", speed);
	}
}
