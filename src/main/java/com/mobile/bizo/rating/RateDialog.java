/*
 * AlertDialog that inflates the rating layout in its own onCreate and exposes its message view and
 * rating bar. Both getters return null until the dialog has been created, which RateActivity
 * relies on by filling them only in onPrepareDialog and the button handlers.
 */
package com.mobile.bizo.rating;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;


public class RateDialog extends AlertDialog{

	private TextView messageTextView;
	private RatingBar ratingBar;

	protected RateDialog(Context context) {
		super(context);
	}

	public TextView getMessageTextView() {
		return messageTextView;
	}

	public RatingBar getRatingBar() { return ratingBar; }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.rateDialogLayout, null);
		messageTextView = (TextView) view.findViewById(R.id.rateMessage);
		ratingBar = (RatingBar) view.findViewById(R.id.rateBar);
		setView(view);
		// Must come before super.onCreate, where AlertDialog sets its content view; requesting a
		// window feature after that throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}
}
