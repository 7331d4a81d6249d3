package com.mobile.bizo.key;

/**
 * What a VideoTask reports to the TaskProgressManager it is attached to.
 */
public interface VideoCopyListener {
	void onProgress(String message, int progress);

	void onResult(CopyVideoOutcome outcome);

	void onCancelled();
}
