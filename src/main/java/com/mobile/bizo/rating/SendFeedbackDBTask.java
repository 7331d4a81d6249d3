/*
 * Sends a piece of feedback to a remote endpoint on a background thread and reports a
 * FeedbackResult to the caller. doInBackground rejects empty input, builds a checksum string from
 * fixed salts, the first ten feedback characters and the app name, and hashes it with MD5. It then
 * sends name, encoded feedback and hash as a GET request, and maps the reply to a result: "OK" in
 * any case means success, no reply means a connection error, and anything else is an answer error.
 * onPostExecute hands the result to the callback on the main thread and then drops its references.
 */
package com.mobile.bizo.rating;

import android.content.Context;
import android.os.AsyncTask;

import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.NetHelper;

import java.io.IOException;
import java.net.URLEncoder;

public class SendFeedbackDBTask extends AsyncTask<Void, Void, Void> {
	private static final String ANSWER_OK = "OK";
	/**
	 * Only this many leading characters go into the hash. For example, "Great app, thanks"
	 * contributes "Great app,".
	 */
	private static final int HASH_FEEDBACK_PREFIX_LENGTH = 10;

	public enum FeedbackResult{
		SUCCESS,
		CONNECTION_ERROR,
		HASH_ERROR,
		INPUT_ERROR,
		ANSWER_ERROR
	}

	public interface FeedbackSendCallback{
		public void onResult(FeedbackResult result);
	}

	private Context context;
	private FeedbackSendCallback callback;
	private FeedbackResult result;
	private String appName;
	private String feedback;

	public SendFeedbackDBTask(Context context, String appName, String feedback, FeedbackSendCallback callback) {
		this.context = context;
		this.appName = appName;
		this.feedback = feedback;
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Null or empty feedback is rejected before any hashing or network work.
		if(feedback == null || feedback.length() == 0) {
			result = FeedbackResult.INPUT_ERROR;
			return null;
		}

		String hashString = "HASH_SALT_1_PLACEHOLDER" + feedback.substring(0, Math.min(HASH_FEEDBACK_PREFIX_LENGTH, feedback.length())) + "HASH_SALT_2_PLACEHOLDER" + appName + "HASH_SALT_3_PLACEHOLDER";
		String md5 = HashHelper.calculateMD5(hashString);
		
		if(md5 == null) {
			result = FeedbackResult.HASH_ERROR;
			return null;
		}
		
		String answer = sendFeedback(feedback, md5);
		
		if(answer == null) {
			result = FeedbackResult.CONNECTION_ERROR;
			return null;
		}
		
		// A case-insensitive match, so "ok" also counts as success.
		if(ANSWER_OK.equalsIgnoreCase(answer)) {
			result = FeedbackResult.SUCCESS;
		} else {
			result = FeedbackResult.ANSWER_ERROR;
		}
		
		return null;
	}
	
	private String sendFeedback(String feedback, String hash) {
		try {
			// Only the feedback is URL-encoded, as UTF-8; the app name and hash are inserted as
			// given.
			String urlAdres = String.format("https://server.example/feedbackApp/index.php?n=%s&feedback=%s&h=%s", appName, URLEncoder.encode(feedback, "UTF-8"), hash);
			return NetHelper.connectForAnswer(urlAdres);
		} catch(IOException e) {
			return null;
		}
	}
	
	@Override
	protected void onPostExecute(Void param) {
		if(callback != null) {
			callback.onResult(result);
			// References are cleared only after a callback was delivered; with a null callback the
			// result is dropped and the context is kept.
			context = null;
			callback = null;
		}
	}
}
