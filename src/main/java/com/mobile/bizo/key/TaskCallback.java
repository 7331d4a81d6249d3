package com.mobile.bizo.key;

/**
 * What a TaskProgressManager reports to its activity. A cancelled task finishes with a null outcome.
 */
public interface TaskCallback {
	void onTaskStarted();

	void onTaskProgress(String message, Integer progress);

	void onTaskFinished(CopyVideoOutcome outcome);
}
