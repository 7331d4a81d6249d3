package com.mobile.bizo.widget;

import android.widget.TextView;

/**
 * Text views that share one fitted text size (see {@link TextFitHelper}).
 */
public class TextFitGroup extends TextFitHelper {

	public TextFitGroup() {
		super();
	}

	/**
	 * @param maxSize the largest text size in sp
	 */
	public TextFitGroup(float maxSize) {
		super(maxSize);
	}

	public void addView(TextView view) {
		add(view);
	}

	public void addViews(TextView... textViews) {
		fitTogether(textViews);
	}
}
