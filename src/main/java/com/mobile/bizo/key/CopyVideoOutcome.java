package com.mobile.bizo.key;

/**
 * The outcome of a VideoTask: whether it finished, whether it succeeded, an error message and the
 * task's own result object.
 */
public class CopyVideoOutcome {
	protected final boolean finished;
	protected final boolean successful;
	protected final String error;
	protected Object result;

	public CopyVideoOutcome(boolean finished, boolean successful, String error) {
		this.finished = finished;
		this.successful = successful;
		this.error = error;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}
}
