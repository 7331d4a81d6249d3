package com.mobile.bizo.slowmotion;

import android.content.DialogInterface;

/**
 * OK on the speed dialog: stores the picked speed in the options and starts the save.
 */
public class SpeedDialogOkListener implements DialogInterface.OnClickListener {
	protected final SlowMotionFrameChooser frameChooser;

	public SpeedDialogOkListener(SlowMotionFrameChooser frameChooser) {
		this.frameChooser = frameChooser;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		frameChooser.startSaveWithSpeed(frameChooser.speedConverter.progressToValue(
				frameChooser.speedSeekBar.getProgress(), frameChooser.speedSeekBar.getMax()));
	}
}
