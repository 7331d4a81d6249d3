package com.mobile.bizo.key;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Runs a VideoTask for an activity and shows its progress in a dialog. The task may outlive the
 * activity: the activity keeps it in a static field, detaches it when destroyed and attaches it
 * to the next instance.
 */
public class TaskProgressManager implements VideoCopyListener {
	protected Activity activity;
	protected TaskCallback callback;
	protected int maxProgress;
	protected boolean horizontal;
	protected VideoTask task;
	protected ProgressDialog progressDialog;
	protected String message;
	protected Integer progress;

	public TaskProgressManager(Activity activity, TaskCallback callback) {
		this(activity, callback, 100, false);
	}

	/**
	 * horizontal shows a bar of maxProgress steps instead of a spinner.
	 */
	public TaskProgressManager(Activity activity, TaskCallback callback, int maxProgress, boolean horizontal) {
		this.activity = activity;
		this.callback = callback;
		this.maxProgress = maxProgress;
		this.horizontal = horizontal;
	}

	/**
	 * Takes over a task started earlier, which may be null.
	 */
	public void attach(VideoTask task) {
		this.task = task;
		if (task != null) {
			task.setListener(this);
		}
	}

	public void execute(VideoTask task) {
		attach(task);
		callback.onTaskStarted();
		task.start();
	}

	/**
	 * Stops listening to the task without cancelling it and returns it.
	 */
	public VideoTask detachTask() {
		VideoTask detached = task;
		if (task != null) {
			task.setListener(null);
			task = null;
		}
		hideProgress();
		return detached;
	}

	public boolean isTaskRunning() {
		return task != null;
	}

	/**
	 * A null message or progress keeps the last one.
	 */
	public void showProgress(String message, Integer progress) {
		if (message != null) {
			this.message = message;
		}
		if (progress != null) {
			this.progress = progress;
		}
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setProgressStyle(horizontal ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
			progressDialog.setMax(maxProgress);
			progressDialog.setCancelable(false);
		}
		progressDialog.setMessage(this.message);
		if (this.progress != null) {
			progressDialog.setProgress(this.progress);
		}
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	public void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Detaches the task, if any, and drops the activity.
	 */
	public void release() {
		detachTask();
		activity = null;
	}

	@Override
	public void onProgress(String message, int progress) {
		showProgress(message, progress);
		callback.onTaskProgress(message, progress);
	}

	@Override
	public void onResult(CopyVideoOutcome outcome) {
		task = null;
		hideProgress();
		callback.onTaskFinished(outcome);
	}

	@Override
	public void onCancelled() {
		task = null;
		hideProgress();
		callback.onTaskFinished(null);
	}
}
