package com.mobile.bizo.slowmotion;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Sizes the preview surface to the video's aspect ratio inside its parent once the video size is
 * known. A rotation of 90 or 270 swaps width and height.
 */
class SurfaceLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final FilterActivity activity;

	SurfaceLayoutListener(FilterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onGlobalLayout() {
		VideoInfo info = activity.videoInfo;
		View parent = (View) activity.surfaceView.getParent();
		if (info == null || info.width <= 0 || info.height <= 0 || parent.getWidth() <= 0 || parent.getHeight() <= 0) {
			return;
		}
		boolean rotated = info.rotation % 180 != 0;
		float videoRatio = rotated ? info.height / (float) info.width : info.width / (float) info.height;
		int width = parent.getWidth();
		int height = (int) (width / videoRatio);
		if (height > parent.getHeight()) {
			height = parent.getHeight();
			width = (int) (height * videoRatio);
		}
		ViewGroup.LayoutParams params = activity.surfaceView.getLayoutParams();
		if (params.width != width || params.height != height) {
			params.width = width;
			params.height = height;
			activity.surfaceView.setLayoutParams(params);
		}
	}
}
