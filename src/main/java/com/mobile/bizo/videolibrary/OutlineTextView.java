package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text gets a dark outline (a tight shadow), so it stays readable over the video
 * preview.
 */
public class OutlineTextView extends TextView {

	public OutlineTextView(Context context) {
		super(context);
		initOutline();
	}

	public OutlineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initOutline();
	}

	public OutlineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initOutline();
	}

	protected void initOutline() {
		setShadowLayer(Math.max(1f, getTextSize() / 8f), 0f, 0f, Color.BLACK);
	}
}
