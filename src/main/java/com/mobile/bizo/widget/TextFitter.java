package com.mobile.bizo.widget;

import android.widget.TextView;

/**
 * Fits the text views given to it to one shared text size (see {@link TextFitHelper}).
 */
public class TextFitter extends TextFitHelper {

	public void fit(TextView view) {
		add(view);
	}
}
