package com.mobile.bizo.slowmotion;

/**
 * The custom save path of SlowMotionFrameChooser: once storage access is settled, it asks for the
 * speed; SpeedDialogOkListener then starts the save.
 */
public class SaveAction implements Runnable {
	protected final SlowMotionFrameChooser frameChooser;

	public SaveAction(SlowMotionFrameChooser frameChooser) {
		this.frameChooser = frameChooser;
	}

	@Override
	public void run() {
		frameChooser.showDialog(SlowMotionFrameChooser.SPEED_DIALOG_ID);
	}
}
