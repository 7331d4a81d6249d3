package com.mobile.bizo.slowmotion;

/**
 * Frame size and rotation of the edited video.
 */
public class VideoInfo {
	public final int width;
	public final int height;
	public final int rotation;

	public VideoInfo(int width, int height, int rotation) {
		this.width = width;
		this.height = height;
		this.rotation = rotation;
	}
}
