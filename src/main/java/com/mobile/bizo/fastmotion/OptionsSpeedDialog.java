/*
 * Options dialog that lets the user pick one speed between 1.2 and 5 with a seek bar. The chosen
 * speed is written into the SlowMotionOptionsData the dialog was given and echoed in a two-decimal
 * label.
 */
package com.mobile.bizo.fastmotion;

import android.content.Context;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mobile.bizo.common.LinearProgressFloatConverter;
import com.mobile.bizo.videolibrary.OptionsDialog;

import java.util.Locale;

public class OptionsSpeedDialog extends OptionsDialog {	
	protected static final float MIN_SPEED = 1.2f;
	protected static final float DEFAULT_SPEED = 3f;
	protected static final float MAX_SPEED = 5f;
	
	/**
	 * Converts between seek bar positions and speeds in the MIN_SPEED..MAX_SPEED range.
	 */
	protected LinearProgressFloatConverter progressConverter = new LinearProgressFloatConverter(MIN_SPEED, DEFAULT_SPEED, MAX_SPEED);
	protected TextView speedLabel;
	protected SeekBar seekBar;

	public OptionsSpeedDialog(Context context, OptionsListener optionsListener, SlowMotionOptionsData data) {
		super(context, optionsListener, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((TextView)findViewById(R.id.min_speed_label)).setText(formatSpeed(MIN_SPEED));
		((TextView)findViewById(R.id.max_speed_label)).setText(formatSpeed(MAX_SPEED));
		
		speedLabel = (TextView)findViewById(R.id.speed_label);
		seekBar = (SeekBar)findViewById(R.id.speed_seekbar);
		seekBar.setMax(1000);
		// The position is set before the listener is attached, so this call does not fire
		// onProgressChanged.
		seekBar.setProgress(progressConverter.valueToProgress(getOptionsData().speed, seekBar.getMax()));
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setSpeed(progressConverter.progressToValue(progress, seekBar.getMax()));
			}
		});
		// Called explicitly because the listener missed the initial position. It fills the label
		// with the exact saved speed rather than one rounded to a bar step.
		setSpeed(getOptionsData().speed);
	}
	
	protected String formatSpeed(float speed) {
		// Locale.US keeps a dot as the decimal separator whatever the device locale.
		return String.format(Locale.US, "%.2f", speed);
	}
	
	@Override
	protected float getScaleFactor(boolean landscape) {
		return landscape ? 1.25f : 0.55f;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.options_slow_motion_dialog;
	}
	
	/**
	 * The cast relies on the constructor taking SlowMotionOptionsData.
	 */
	public SlowMotionOptionsData getOptionsData() {
		return (SlowMotionOptionsData) super.getOptions();
	}

	/**
	 * Needs speedLabel, so it must not be called before onCreate has run.
	 */
	public void setSpeed(float speed) {
		getOptionsData().speed = speed;
		speedLabel.setText(formatSpeed(speed));
	}
	
	public static class SlowMotionOptionsData extends OptionsData {
		private static final long serialVersionUID = 1L;
		
		public float speed;
		
		public SlowMotionOptionsData() {
			speed = DEFAULT_SPEED;
		}
	}
}
