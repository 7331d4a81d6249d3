package com.mobile.bizo.common;

/**
 * Bitmap decoding helpers.
 */
public class BitmapHelper {

	/**
	 * Picks a decoding sample size that keeps a bitmap within a number of pixels.
	 */
	public static class MaxSizeDownsampler {

		/**
		 * @return the smallest power of two that, as inSampleSize, brings width x height to at most
		 * maxPixels
		 */
		public static int getMaxSizeSampleSize(int width, int height, long maxPixels) {
			int sampleSize = 1;
			while ((long) (width / sampleSize) * (long) (height / sampleSize) > maxPixels) {
				sampleSize *= 2;
			}
			return sampleSize;
		}
	}
}
