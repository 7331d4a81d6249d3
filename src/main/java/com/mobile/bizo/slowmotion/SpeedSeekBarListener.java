/*
 * Turns each progress of the speed seek bar into a speed with the frame chooser's speedConverter,
 * scaled by the bar's max, and writes it formatted into currentValueView.
 */
package com.mobile.bizo.slowmotion;

import android.widget.SeekBar;

/**
 * Shows the speed picked on the speed dialog's seek bar.
 */
public class SpeedSeekBarListener implements SeekBar.OnSeekBarChangeListener {
	protected final SlowMotionFrameChooser frameChooser;

	public SpeedSeekBarListener(SlowMotionFrameChooser frameChooser) {
		this.frameChooser = frameChooser;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		float speed = frameChooser.speedConverter.progressToValue(progress, seekBar.getMax());
		frameChooser.currentValueView.setText(frameChooser.formatSpeed(speed));
	}

	/**
	 * Nothing is needed here, because the label follows every progress change, whether it comes
	 * from the user or from code.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
