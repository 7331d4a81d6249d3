package com.mobile.bizo.widget;

import android.view.View;

/**
 * Padding given as fractions of a view's size.
 */
public class RelativePadding {

	public static class Padding {
		public final float left, top, right, bottom;

		public Padding(float left, float top, float right, float bottom) {
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}

		/**
		 * Sets the view's padding to these fractions of the size.
		 */
		public void apply(View view, int width, int height) {
			view.setPadding((int) (width * left), (int) (height * top), (int) (width * right), (int) (height * bottom));
		}
	}
}
