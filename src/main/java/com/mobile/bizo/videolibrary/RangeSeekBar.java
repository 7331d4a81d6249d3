/*
 * Holds both thumbs as fractions from 0 to 1 of the range, converting them to pixels for drawing
 * and touch, and to T only when the listener is told. A touch picks the nearer thumb, trackTouch
 * moves it while keeping the minimum gap, and lifting the finger sends a final notification. Moves
 * send non-final notifications only when notifyWhileDragging is set. The fractions survive a
 * configuration change through the saved-state Bundle.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar with two thumbs that select a range between an absolute minimum and maximum.
 */
public class RangeSeekBar<T extends Number> extends View {

	public interface OnRangeSeekBarChangeListener<T> {
		/**
		 * final_ is true when the user lifted the finger.
		 */
		public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue, boolean final_);
	}

	private final T absoluteMinValue;
	private final T absoluteMaxValue;
	private final double absoluteMin;
	private final double absoluteMax;
	private double normalizedMinValue = 0d;
	private double normalizedMaxValue = 1d;
	/**
	 * Smallest allowed gap between the thumbs, as a fraction; with 0 the thumbs may meet.
	 */
	private double normalizedMinDifference = 0d;
	private boolean notifyWhileDragging = false;
	private OnRangeSeekBarChangeListener<T> listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private final float thumbRadius;
	/**
	 * 1 for the min thumb, 2 for the max thumb, 0 when none is pressed.
	 */
	private int pressedThumb = 0;

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		this.absoluteMinValue = absoluteMinValue;
		this.absoluteMaxValue = absoluteMaxValue;
		this.absoluteMin = absoluteMinValue.doubleValue();
		this.absoluteMax = absoluteMaxValue.doubleValue();
		this.thumbRadius = 12 * context.getResources().getDisplayMetrics().density;
		setFocusable(true);
	}

	public void setNotifyWhileDragging(boolean flag) {
		this.notifyWhileDragging = flag;
	}

	public void setNormalizedMinDifference(float difference) {
		this.normalizedMinDifference = Math.max(0d, Math.min(1d, difference));
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	@SuppressWarnings("unchecked")
	private T toValue(double normalized) {
		// The type of absoluteMinValue picks the result type. For example, an Integer range of 0
		// to 100 at 0.255 gives 25.5, which rounds to 26. Any other Number type gives a Double.
		double value = absoluteMin + normalized * (absoluteMax - absoluteMin);
		if (absoluteMinValue instanceof Integer) {
			return (T) Integer.valueOf((int) Math.round(value));
		} else if (absoluteMinValue instanceof Long) {
			return (T) Long.valueOf(Math.round(value));
		} else if (absoluteMinValue instanceof Float) {
			return (T) Float.valueOf((float) value);
		}
		return (T) Double.valueOf(value);
	}

	private float toScreen(double normalized) {
		// Thumb centres stay one radius inside each edge; for example, width 300 and radius 24 map
		// 0.5 to 24 + 0.5 * 252 = 150.
		return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
	}

	private double toNormalized(float screenX) {
		float width = getWidth() - 2 * thumbRadius;
		// Before layout, or on a view narrower than two thumbs, every touch maps to 0.
		if (width <= 0) {
			return 0d;
		}
		return Math.max(0d, Math.min(1d, (screenX - thumbRadius) / width));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerY = getHeight() / 2f;
		float lineHalf = thumbRadius / 4f;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.GRAY);
		rect.set(thumbRadius, centerY - lineHalf, getWidth() - thumbRadius, centerY + lineHalf);
		canvas.drawRect(rect, paint);
		paint.setColor(Color.rgb(51, 181, 229));
		rect.set(toScreen(normalizedMinValue), centerY - lineHalf, toScreen(normalizedMaxValue), centerY + lineHalf);
		canvas.drawRect(rect, paint);
		paint.setColor(pressedThumb == 1 ? Color.LTGRAY : Color.WHITE);
		canvas.drawCircle(toScreen(normalizedMinValue), centerY, thumbRadius, paint);
		paint.setColor(pressedThumb == 2 ? Color.LTGRAY : Color.WHITE);
		canvas.drawCircle(toScreen(normalizedMaxValue), centerY, thumbRadius, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		float x = event.getX();
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			float minDistance = Math.abs(x - toScreen(normalizedMinValue));
			float maxDistance = Math.abs(x - toScreen(normalizedMaxValue));
			// A touch farther than two radii from both thumbs is declined, so it can reach other
			// views.
			if (Math.min(minDistance, maxDistance) > 2 * thumbRadius) {
				return false;
			}
			// When the thumbs overlap, touching left of them takes the min thumb and anywhere else
			// takes the max thumb, so they can be pulled apart in either direction.
			pressedThumb = minDistance < maxDistance || (minDistance == maxDistance && x < toScreen(normalizedMinValue)) ? 1 : 2;
			setPressed(true);
			if (getParent() != null) {
				// Keeps a scrolling parent from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			trackTouch(x);
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (pressedThumb != 0) {
				trackTouch(x);
				if (notifyWhileDragging) {
					notifyListener(false);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		// A cancel is handled like a lift, so the listener still gets a final value.
		case MotionEvent.ACTION_CANCEL:
			if (pressedThumb != 0) {
				trackTouch(x);
				pressedThumb = 0;
				setPressed(false);
				invalidate();
				notifyListener(true);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void trackTouch(float x) {
		double value = toNormalized(x);
		if (pressedThumb == 1) {
			// The min thumb stops one gap short of the max thumb; for example, with a gap of 0.1
			// and max at 0.6, dragging to 0.8 leaves min at 0.5.
			normalizedMinValue = Math.max(0d, Math.min(value, normalizedMaxValue - normalizedMinDifference));
		} else if (pressedThumb == 2) {
			// Mirrors the min case: the max stays at least one gap above the min and at most 1.
			normalizedMaxValue = Math.min(1d, Math.max(value, normalizedMinValue + normalizedMinDifference));
		}
		invalidate();
	}

	/**
	 * The thumbs' positions are kept over a configuration change; this needs an id on the view.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();
		bundle.putParcelable("SUPER", super.onSaveInstanceState());
		bundle.putDouble("MIN", normalizedMinValue);
		bundle.putDouble("MAX", normalizedMaxValue);
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof Bundle) {
			Bundle bundle = (Bundle) state;
			// The superclass state is unwrapped from the Bundle before it is handed on, because
			// onSaveInstanceState wrapped it there.
			super.onRestoreInstanceState(bundle.getParcelable("SUPER"));
			normalizedMinValue = bundle.getDouble("MIN");
			normalizedMaxValue = bundle.getDouble("MAX");
			invalidate();
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	private void notifyListener(boolean final_) {
		if (listener != null) {
			listener.onRangeSeekBarValuesChanged(this, toValue(normalizedMinValue), toValue(normalizedMaxValue), final_);
		}
	}
}
