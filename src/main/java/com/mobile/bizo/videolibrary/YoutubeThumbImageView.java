/*
 * An ImageView that draws its bitmap center-cropped to fill the view. It uses the bitmap of a
 * BitmapDrawable set on it, or else the default thumbnail. onDraw never calls the superclass
 * drawing, so scaleType has no effect and other drawable types are never drawn.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class YoutubeThumbImageView extends ImageView {
    private Bitmap defaultThumb;
    /**
     * Reused on every draw so onDraw doesn't allocate.
     */
    private Rect srcRect = new Rect();
    private RectF dstRect = new RectF();

    public YoutubeThumbImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public YoutubeThumbImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YoutubeThumbImageView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bm = defaultThumb;
        Drawable drawable = getDrawable();
        // A drawable that isn't a BitmapDrawable, or one with a null bitmap, falls back to
        // defaultThumb; if both are missing, nothing is drawn.
        if(drawable instanceof BitmapDrawable) {
            Bitmap dbm = ((BitmapDrawable) drawable).getBitmap();
            if(dbm != null) {
                bm = dbm;
            }
        }

        try {
            int w = getWidth();
            int h = getHeight();

            if(bm != null && w > 0 && h > 0) {
                int bmW = bm.getWidth();
                int bmH = bm.getHeight();

                // center-crop the bitmap to the view's aspect ratio
                float scaleX = bmW / (float) w;
                float scaleY = bmH / (float) h;
                // The smaller ratio picks the largest region with the view's aspect ratio that
                // fits inside the bitmap; a 480x360 bitmap in a 320x180 view gives scaleX 1.5 and
                // scaleY 2, so scale 1.5 and a 480x270 region starting at y 45, trimming top and
                // bottom.
                float scale = Math.min(scaleX, scaleY);

                int sw = (int) (w * scale);
                int sh = (int) (h * scale);

                int x = (bmW - sw) / 2;
                int y = (bmH - sh) / 2;

                srcRect.set(x, y, x + sw, y + sh);
                dstRect.set(0, 0, w, h);

                canvas.drawBitmap(bm, srcRect, dstRect, null);
            }
        } catch(Exception e) {
            // A drawing error is logged and the frame is left without the thumbnail, so the view
            // doesn't crash.
            Log.e("YoutubeThumbImageView", "Exception while drawing view: " + e.getMessage());
        }
    }

    /**
     * Takes effect at the next onDraw; this setter does not call invalidate.
     */
    public void setDefaultThumbBitmap(Bitmap thumb) {
        this.defaultThumb = thumb;
    }
}
