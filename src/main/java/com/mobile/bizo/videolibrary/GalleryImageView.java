/*
 * Draws a thumbnail bitmap centre-cropped to the view's aspect ratio so it fills the whole view,
 * then lets ImageView draw its own content over it.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class GalleryImageView extends ImageView {

    private Bitmap thumbBitmap;

    private Rect srcRect = new Rect();
    private RectF dstRect = new RectF();

    public GalleryImageView(Context context) {
        super(context);
    }

    public GalleryImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void draw(Canvas cv) {
        try {
            int width = getWidth();
            int height = getHeight();

            if (thumbBitmap != null && width > 0 && height > 0) {
                int bWidth = thumbBitmap.getWidth();
                int bHeight = thumbBitmap.getHeight();
                // crop the centre of the bitmap to the view's aspect ratio
                float ratio = Math.min(bWidth / (width * 1f), bHeight / (height * 1f));
                int srcWidth = (int) (ratio * width);
                int srcHeight = (int) (ratio * height);
                int left = (bWidth - srcWidth) / 2;
                int top = (bHeight - srcHeight) / 2;

                srcRect.set(left, top, srcWidth + left, srcHeight + top);
                dstRect.set(0f, 0f, width, height);
                cv.drawBitmap(thumbBitmap, srcRect, dstRect, null);
            }

            super.draw(cv);
        } catch (Exception e) {
            Log.e("GalleryImageView", "Exception while drawing view: "+e.getMessage());
        }
    }

    public void setThumbBitmap(Bitmap bitmap) {
        // Invalidates so the new bitmap, or a blank after null, is drawn on the next pass.
        thumbBitmap = bitmap;
        invalidate();
    }

}
