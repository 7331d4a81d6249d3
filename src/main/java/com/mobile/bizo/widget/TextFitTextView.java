package com.mobile.bizo.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView whose text size follows its size: the largest size at which the text fits, at most the
 * max size (sp). In a {@link TextFitHelper} it shares the smallest size of the group.
 */
public class TextFitTextView extends TextView {
	protected static final float OUTLINE_RADIUS_DP = 2f;

	protected Float maxSize;
	protected TextFitHelper fitHelper;
	protected boolean fitOnlyHeight;
	protected boolean sizeLocked;

	public TextFitTextView(Context context) {
		super(context);
	}

	public TextFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextFitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setMaxSize(float maxSize) {
		this.maxSize = maxSize;
		requestLayout();
	}

	public Float getMaxSize() {
		return maxSize;
	}

	/**
	 * Fits the text to the height only; it may be cut at the sides.
	 */
	public void setFitOnlyHeight(boolean fitOnlyHeight) {
		this.fitOnlyHeight = fitOnlyHeight;
		requestLayout();
	}

	public boolean isFitOnlyHeight() {
		return fitOnlyHeight;
	}

	/**
	 * While locked the text size is kept, e.g. for text updated on every frame.
	 */
	public void setSizeLocked(boolean sizeLocked) {
		this.sizeLocked = sizeLocked;
		if (!sizeLocked) {
			requestLayout();
		}
	}

	/**
	 * Draws a dark outline around the letters, readable over video.
	 */
	public void setOutlineEnabled(boolean outlineEnabled) {
		if (outlineEnabled) {
			setShadowLayer(OUTLINE_RADIUS_DP * getResources().getDisplayMetrics().density, 0, 0, Color.BLACK);
		} else {
			setShadowLayer(0, 0, 0, Color.TRANSPARENT);
		}
	}

	void setFitHelper(TextFitHelper fitHelper) {
		this.fitHelper = fitHelper;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (sizeLocked) {
			return;
		}
		if (fitHelper != null) {
			fitHelper.fit();
		} else {
			float max = maxSize != null ? TextFitHelper.toPx(this, maxSize) : Float.MAX_VALUE;
			setTextSize(TypedValue.COMPLEX_UNIT_PX, TextFitHelper.computeFittedSize(this, max, fitOnlyHeight));
		}
	}
}
