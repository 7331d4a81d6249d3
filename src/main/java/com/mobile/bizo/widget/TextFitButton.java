package com.mobile.bizo.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.Button;

/**
 * A Button whose text size follows its size like {@link TextFitTextView}. It can also draw an image
 * in a part of itself and keep a padding relative to its size.
 */
public class TextFitButton extends Button {
	protected Float maxSize;
	protected TextFitHelper fitHelper;
	protected Bitmap image;
	protected RectF imagePadding;
	protected Matrix.ScaleToFit imageScaleToFit;
	protected RelativePadding.Padding relPadding;
	private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

	public TextFitButton(Context context) {
		super(context);
	}

	public TextFitButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextFitButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setMaxSize(float maxSize) {
		this.maxSize = maxSize;
		requestLayout();
	}

	public Float getMaxSize() {
		return maxSize;
	}

	void setFitHelper(TextFitHelper fitHelper) {
		this.fitHelper = fitHelper;
	}

	/**
	 * Draws the image inside the button, leaving the padding given as fractions of the size (the
	 * image overlay of the button; callers naming it setOverlayBitmap mean this).
	 */
	public void setImage(Bitmap image, RectF padding, Matrix.ScaleToFit scaleToFit) {
		this.image = image;
		this.imagePadding = padding;
		this.imageScaleToFit = scaleToFit;
		invalidate();
	}

	/**
	 * Removes the image; recycles its bitmap when asked to.
	 */
	public void recycleImage(boolean recycleBitmap) {
		if (image != null && recycleBitmap && !image.isRecycled()) {
			image.recycle();
		}
		image = null;
		invalidate();
	}

	public void setRelPadding(RelativePadding.Padding relPadding) {
		this.relPadding = relPadding;
		if (getWidth() > 0 && getHeight() > 0) {
			relPadding.apply(this, getWidth(), getHeight());
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (relPadding != null) {
			relPadding.apply(this, w, h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (fitHelper != null) {
			fitHelper.fit();
		} else {
			float max = maxSize != null ? TextFitHelper.toPx(this, maxSize) : Float.MAX_VALUE;
			setTextSize(TypedValue.COMPLEX_UNIT_PX, TextFitHelper.computeFittedSize(this, max, false));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (image != null && !image.isRecycled()) {
			int w = getWidth();
			int h = getHeight();
			RectF padding = imagePadding != null ? imagePadding : new RectF();
			RectF target = new RectF(w * padding.left, h * padding.top, w * (1f - padding.right), h * (1f - padding.bottom));
			Matrix matrix = new Matrix();
			matrix.setRectToRect(new RectF(0, 0, image.getWidth(), image.getHeight()), target,
					imageScaleToFit != null ? imageScaleToFit : Matrix.ScaleToFit.CENTER);
			canvas.drawBitmap(image, matrix, imagePaint);
		}
	}
}
