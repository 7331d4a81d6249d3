package com.mobile.bizo.widget;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fits text views together: each gets the largest text size at which its text fits its bounds, and
 * the views added to one helper share the smallest of those sizes.
 */
public class TextFitHelper {
	protected static final float MIN_TEXT_SIZE_PX = 1f;

	protected final List<TextView> views = new ArrayList<TextView>();
	protected final Float maxSize;

	public TextFitHelper() {
		this(null);
	}

	/**
	 * @param maxSize the largest text size in sp, null for no limit but the views' own
	 */
	public TextFitHelper(Float maxSize) {
		this.maxSize = maxSize;
	}

	public void add(TextView view) {
		views.add(view);
		if (view instanceof TextFitTextView) {
			((TextFitTextView) view).setFitHelper(this);
		} else if (view instanceof TextFitButton) {
			((TextFitButton) view).setFitHelper(this);
		}
		view.requestLayout();
	}

	public void fitTogether(TextView... textViews) {
		for (TextView view : textViews) {
			add(view);
		}
	}

	/**
	 * Sets every laid out view of the helper to the smallest fitting size among them.
	 */
	public void fit() {
		float size = Float.MAX_VALUE;
		for (TextView view : views) {
			if (view.getWidth() > 0 && view.getHeight() > 0) {
				size = Math.min(size, computeFittedSize(view, getMaxSizePx(view), isFitOnlyHeight(view)));
			}
		}
		if (size == Float.MAX_VALUE) {
			return;
		}
		for (TextView view : views) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
	}

	protected float getMaxSizePx(TextView view) {
		float max = Float.MAX_VALUE;
		if (maxSize != null) {
			max = toPx(view, maxSize);
		}
		Float own = null;
		if (view instanceof TextFitTextView) {
			own = ((TextFitTextView) view).getMaxSize();
		} else if (view instanceof TextFitButton) {
			own = ((TextFitButton) view).getMaxSize();
		}
		if (own != null) {
			max = Math.min(max, toPx(view, own));
		}
		return max;
	}

	protected static boolean isFitOnlyHeight(TextView view) {
		return view instanceof TextFitTextView && ((TextFitTextView) view).isFitOnlyHeight();
	}

	protected static float toPx(TextView view, float sp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, view.getResources().getDisplayMetrics());
	}

	/**
	 * @return the largest text size (px, at most maxSizePx) at which the view's text fits inside its
	 * padding (only its height when onlyHeight)
	 */
	public static float computeFittedSize(TextView view, float maxSizePx, boolean onlyHeight) {
		int width = view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
		int height = view.getHeight() - view.getCompoundPaddingTop() - view.getCompoundPaddingBottom();
		float upper = Math.min(maxSizePx, Math.max(MIN_TEXT_SIZE_PX, height));
		CharSequence text = view.getText();
		if (width <= 0 || height <= 0 || text == null || text.length() == 0) {
			return Math.max(MIN_TEXT_SIZE_PX, Math.min(upper, view.getTextSize()));
		}
		TextPaint paint = new TextPaint(view.getPaint());
		float lower = MIN_TEXT_SIZE_PX;
		if (onlyHeight) {
			width = Integer.MAX_VALUE / 2;
		}
		if (fits(text, paint, upper, width, height, view)) {
			return upper;
		}
		// The current size is kept when it fits, so a view sized by its text doesn't shrink on every
		// layout pass.
		float current = view.getTextSize();
		if (current > lower && current < upper && fits(text, paint, current, width, height, view)) {
			lower = current;
		}
		while (upper - lower > 0.5f) {
			float middle = (upper + lower) / 2f;
			if (fits(text, paint, middle, width, height, view)) {
				lower = middle;
			} else {
				upper = middle;
			}
		}
		return lower;
	}

	protected static boolean fits(CharSequence text, TextPaint paint, float size, int width, int height, TextView view) {
		paint.setTextSize(size);
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
				view.getLineSpacingMultiplier(), view.getLineSpacingExtra(), view.getIncludeFontPadding());
		if (layout.getHeight() > height || (view.getMaxLines() > 0 && layout.getLineCount() > view.getMaxLines())) {
			return false;
		}
		for (int i = 0; i < layout.getLineCount(); i++) {
			if (layout.getLineWidth(i) > width) {
				return false;
			}
		}
		return true;
	}
}
