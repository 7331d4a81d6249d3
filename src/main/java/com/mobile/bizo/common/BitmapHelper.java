package com.mobile.bizo.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.File;

/**
 * Bitmap decoding helpers.
 */
public class BitmapHelper {

    /**
     * @return the image file as a drawable, or null when there is no such file or it can't be decoded
     */
    public static Drawable decodeFileDrawable(Context context, String path) {
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
    }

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
