package com.mobile.bizo.rating;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import resources.AppResources;

/**
 * Rating prompt with a message and a RatingBar. Both getters return null until onCreate has run,
 * which happens on the first show.
 */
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
		LinearLayout view = (LinearLayout) inflater.inflate(AppResources.Layouts.rateDialogLayout, null);
		messageTextView = (TextView) view.findViewById(AppResources.Ids.rateMessage);
		ratingBar = (RatingBar) view.findViewById(AppResources.Ids.rateBar);
		// The view and the no-title feature must be set before super.onCreate. That is where
		// AlertDialog builds its content, and window features cannot be requested after that.
		setView(view);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}
}
