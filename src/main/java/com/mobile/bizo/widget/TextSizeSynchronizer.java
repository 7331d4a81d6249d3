package com.mobile.bizo.widget;

import android.widget.TextView;

/**
 * Keeps text views at one shared fitted text size (see {@link TextFitHelper}).
 */
public class TextSizeSynchronizer extends TextFitHelper {

	public void synchronize(TextView... textViews) {
		fitTogether(textViews);
	}
}
