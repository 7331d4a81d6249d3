package com.mobile.bizo.key;

/**
 * A background task run through TaskProgressManager. It reports to one listener at a time; a
 * listener set after the task finished gets the stored result at once.
 */
public interface VideoTask {
	void setListener(VideoCopyListener listener);

	void cancelTask(boolean mayInterruptIfRunning);

	void start();
}
