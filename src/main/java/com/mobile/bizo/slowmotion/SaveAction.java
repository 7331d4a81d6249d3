package com.mobile.bizo.slowmotion;

/**
 * The custom save path of SlowMotionFrameChooser: once storage access is settled, it opens the
 * options (speed, HD, filter, sound, music); closing them starts the save.
 */
public class SaveAction implements Runnable {
	protected final SlowMotionFrameChooser frameChooser;

	public SaveAction(SlowMotionFrameChooser frameChooser) {
		this.frameChooser = frameChooser;
	}

	@Override
	public void run() {
		frameChooser.showOptionsDialog();
	}
}
