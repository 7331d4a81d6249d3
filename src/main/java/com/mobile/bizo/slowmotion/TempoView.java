/*
 * Draws and edits a tempo curve held in a TempoData object, and lets the user seek along it. The
 * picture is a dark track with a center line, shaded and hatched areas outside the first and last
 * points, a seek line, the curve drawn as cubic segments, and optional bitmap thumbs at both ends.
 * onLayout sizes the track rectangle, paddings and stroke widths from the view height, and all
 * drawing and hit-testing map between pixels and normalized 0..1 track coordinates through that
 * rectangle. A touch picks a point on ACTION_DOWN, moves it on ACTION_MOVE and drives the seek
 * position, reporting to a SeekListener. In trim-only mode only the first and last points can be
 * picked, and they move horizontally only.
 */
package com.mobile.bizo.slowmotion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.mobile.bizo.fastmotion.TempoData;

import java.util.List;

public class TempoView extends View {
    /**
     * Shared by all instances. initPaints reads these once per view, so a later change only
     * reaches views created afterwards; backgroundColor is the exception, being read on every
     * draw.
     */
    public static int backgroundColor = Color.argb(255, 32, 32, 32);
    public static int centerLineColor = Color.BLACK;
    public static int thumbColor = Color.WHITE;
    public static int curveColor = Color.argb(255, 255, 0, 255);
    public static int seekLineColor = Color.argb(255, 224, 224, 224);
    public static int overlayColor = Color.argb(255, 96, 96, 96);
    public static int trimLineColor = Color.WHITE;
    public static int tickColor = Color.argb(255, 192, 192, 192);

    protected Paint centerLinePaint;
    protected Paint thumbPaint;
    protected Paint curvePaint;
    protected Paint seekLinePaint;
    protected Paint overlayPaint;
    protected Paint trimLinePaint;
    protected Paint tickPaint;
    /**
     * Guards initPaints so each paint is created once per view, whichever constructor ran.
     */
    protected boolean initialized;

    protected TempoData data;
    protected SeekListener seekListener;
    protected RemovePointListener removePointListener;

    protected Bitmap startThumbBitmap;
    protected Bitmap startThumbPressedBitmap;
    protected Bitmap endThumbBitmap;
    protected Bitmap endThumbPressedBitmap;

    /**
     * Normalized 0..1 along the track when set from touch; setSeekPos itself stores any value
     * unclamped.
     */
    protected float seekPos;

    protected boolean dragging;
    /**
     * A reference into the data's point list. onDraw compares it by identity with the first and
     * last points to choose pressed thumbs. It is cleared on up or cancel.
     */
    protected PointF currentlyModifiedPoint;
    /**
     * Scratch object reused by screenToNormalized callers to avoid allocating per touch event;
     * each hit-test overwrites it.
     */
    protected PointF normalizedTouchPoint = new PointF();
    protected PointF tempPoint = new PointF();
    protected Rect thumbRect = new Rect();
    protected Path curvePath = new Path();
    /**
     * Placeholder bounds until onLayout sets the real, padded rectangle.
     */
    protected Rect trackRect = new Rect(0, 0, 100, 100);
    protected int padding = 10; // track padding so that there is an area to place whole circle thumbs
    protected boolean trimOnlyMode;

    protected PointF pressDownPoint = new PointF();
    protected PointF lastTouchPoint = new PointF();
    protected boolean longPressArmed;
    /**
     * Replaced in onLayout by 20% of the view height.
     */
    protected float touchSlop = 10.0f;

    protected Handler handler = new Handler();
    protected Runnable longPressRunnable = new LongPressRunnable(this);

    public TempoView(Context context) {
        super(context);
        initPaints();
    }

    public TempoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public TempoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * Returns false when no data is set; a redraw is requested either way.
     */
    public boolean removePoint(PointF point) {
        boolean result = data != null ? data.removePoint(point) : false;
        postInvalidate();
        return result;
    }

    protected void initPaints() {
        if(!initialized) {
            centerLinePaint = new Paint();
            centerLinePaint.setColor(centerLineColor);

            thumbPaint = new Paint();
            thumbPaint.setColor(thumbColor);
            thumbPaint.setStyle(Paint.Style.FILL);

            curvePaint = new Paint();
            curvePaint.setStyle(Paint.Style.STROKE);
            curvePaint.setColor(curveColor);
            curvePaint.setAntiAlias(true);

            seekLinePaint = new Paint();
            seekLinePaint.setColor(seekLineColor);

            overlayPaint = new Paint();
            overlayPaint.setColor(overlayColor);
            overlayPaint.setStyle(Paint.Style.FILL);

            trimLinePaint = new Paint();
            trimLinePaint.setColor(trimLineColor);

            tickPaint = new Paint();
            tickPaint.setColor(tickColor);

            initialized = true;
        }
    }

    public boolean isDragging() {
        return dragging;
    }

    public boolean isTrimOnlyModeEnabled() {
        return trimOnlyMode;
    }

    public PointF getCurrentlyModifiedPoint() {
        return currentlyModifiedPoint;
    }

    public int getHorizontalDrawPadding() {
        return trackRect.left;
    }

    public float getSeekPos() { return seekPos; }

    /**
     * 80% of the track height. It sets both the drawn thumb square and, halved, the horizontal hit
     * tolerance in trim-only mode.
     */
    protected float getTrimThumbSize() {
        return trackRect.height() * 0.8f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // SRC replaces every pixel, alpha included, so nothing from the previous frame remains.
        canvas.drawColor(backgroundColor, PorterDuff.Mode.SRC);

        canvas.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2, centerLinePaint);

        if(data == null) return;

        // Assumes the list holds at least one point. The first and last x values bound the trim
        // shades.
        List<PointF> points = data.getPoints();
        PointF startPoint = points.get(0);

        drawTrimShade(canvas, startPoint.x, true);
        drawTrimShade(canvas, points.get(points.size() - 1).x, false);
        drawSeekLine(canvas, seekPos);

        if(!trimOnlyMode) {
            // Point y values are converted to 0..1 display space by toProgress; dragging converts
            // back with fromProgress.
            float startY = data.toProgress(startPoint.y);
            float prevX = startPoint.x;
            float prevY = startY;

            // Iteration i draws segment i-1 to i and, from i = 2, the circle of point i-1. With 4
            // points this draws segments 0-1, 1-2 and 2-3 and circles for points 1 and 2; the end
            // points are drawn after the loop.
            for (int i = 1; i < points.size(); i++) {
                PointF p = points.get(i);
                float currentX = p.x;
                float currentY = data.toProgress(p.y);

                drawCurve(canvas, prevX, prevY, currentX, currentY);
                if(i > 1)
                    drawControlPoint(canvas, prevX, prevY, false, false);

                prevX = currentX;
                prevY = currentY;
            }

            // End points get a square half on their outer side: left for the first, right for the
            // last.
            drawControlPoint(canvas, startPoint.x, startY, true, false);
            drawControlPoint(canvas, prevX, prevY, false, true);
        }

        if(startThumbBitmap != null) {
            drawStartThumb(canvas);
        }

        if(endThumbBitmap != null) {
            drawEndThumb(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Widths scale with height: at 200 px the curve stroke is 5, padding 13 and touchSlop 40.
        centerLinePaint.setStrokeWidth(getHeight() * 0.015f);
        curvePaint.setStrokeWidth(getHeight() * 0.025f);
        seekLinePaint.setStrokeWidth(getHeight() * 0.015f);
        trimLinePaint.setStrokeWidth(getHeight() * 0.03f);
        tickPaint.setStrokeWidth(getHeight() * 0.025f);

        padding = (int) (getHeight() * 0.065f);
        touchSlop = getHeight() * 0.2f;

        // The inset equals the control-point circle radius, so circles at the track edges stay
        // whole.
        trackRect.set(padding, padding, getWidth() - padding, getHeight() - padding);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking drops the pointer index bits so multi-touch actions compare as their base
        // action.
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // The delayed runnable is only armed outside trim-only mode. Any earlier pending
                // post is removed first, so at most one is pending.
                if(!trimOnlyMode) {
                    handler.removeCallbacks(longPressRunnable);

                    pressDownPoint.set(event.getX(), event.getY());
                    lastTouchPoint.set(pressDownPoint);

                    longPressArmed = true;
                    handler.postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                }
                // Trim-only mode tests x alone within half the thumb width; otherwise findPointAt
                // tests a box in both axes.
                currentlyModifiedPoint = trimOnlyMode ? findPointNearX(event.getX(), getTrimThumbSize() / 2) : findPointAt(event.getX(), event.getY());

                // Identity checks keep trim-only drags limited to the end points; an interior hit
                // is dropped.
                if(trimOnlyMode && data != null && (currentlyModifiedPoint != data.getFirstPoint() && currentlyModifiedPoint != data.getLastPoint())) {
                    currentlyModifiedPoint = null;
                }
                // Every press starts a seek, whether or not a point was hit, and jumps the seek
                // position to the finger's x.
                dragging = true;
                if(seekListener != null) seekListener.onSeekStarted(TempoView.this);
                updateSeekFromX(event.getX());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release or cancel always disarms the pending runnable before the seek is
                // finished.
                handler.removeCallbacks(longPressRunnable);
                longPressArmed = false;

                currentlyModifiedPoint = null;
                if(dragging) {
                    updateSeekFromX(event.getX());
                    if(seekListener != null) seekListener.onSeekFinished(TempoView.this);
                    dragging = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(longPressArmed) {
                    lastTouchPoint.set(event.getX(), event.getY());
                    // Straight-line distance from the press. For example, at 200 px height
                    // touchSlop is 40, and a move of 30 px right and 30 px down (about 42.4)
                    // disarms the runnable.
                    float touchDragDist = (float) Math.sqrt(
                        Math.pow(event.getX() - pressDownPoint.x, 2) +
                        Math.pow(event.getY() - pressDownPoint.y, 2));

                    if (touchDragDist > touchSlop) {
                        handler.removeCallbacks(longPressRunnable);
                        longPressArmed = false;
                    }
                }

                if (currentlyModifiedPoint != null && data != null) {
                    screenToNormalized(event.getX(), event.getY(), normalizedTouchPoint);
                    // Trim-only keeps the point's own y so only x changes. Normalized values are
                    // not clamped here, so a finger outside the track passes values beyond 0..1 to
                    // movePoint.
                    float y = trimOnlyMode ? currentlyModifiedPoint.y : data.fromProgress(normalizedTouchPoint.y);
                    data.movePoint(currentlyModifiedPoint, normalizedTouchPoint.x, y);
                }
                if(dragging) {
                    updateSeekFromX(event.getX());
                }
                break;
        }
        // Every event triggers a redraw and is consumed, so the view keeps receiving the rest of
        // the gesture.
        postInvalidate();
        return true;
    }

    /**
     * Does not request a redraw; the next invalidation shows the new data.
     */
    public void setData(TempoData data) {
        this.data = data;
    }

    public void setRemovePointListener(RemovePointListener removePointListener) {
        this.removePointListener = removePointListener;
    }

    public void setSeekListener(SeekListener seekListener) {
        this.seekListener = seekListener;
    }

    public void setSeekPos(float seekPos) {
        this.seekPos = seekPos;
        postInvalidate();
    }

    public void setTrimOnlyModeEnabled(boolean trimOnlyMode) {
        this.trimOnlyMode = trimOnlyMode;
        postInvalidate();
    }

    /**
     * Inserts a point at the seek position with the value the curve has there (valueAt). Requires
     * data to be set. Returns whether addPoint produced a point.
     */
    public boolean selectPointAtSeekPos() {
        float pos = seekPos;
        float value = data.valueAt(pos);
        PointF inserted = data.addPoint(pos, value);
        postInvalidate();
        return inserted != null;
    }

    public void setThumbBitmaps(Bitmap startThumbBitmap, Bitmap startThumbPressedBitmap, Bitmap endThumbBitmap, Bitmap endThumbPressedBitmap) {
        this.startThumbBitmap = startThumbBitmap;
        // When no pressed bitmap is given, the normal one is reused so drawing never gets null.
        this.startThumbPressedBitmap = startThumbPressedBitmap != null ? startThumbPressedBitmap : startThumbBitmap;
        this.endThumbBitmap = endThumbBitmap;
        this.endThumbPressedBitmap = endThumbPressedBitmap != null ? endThumbPressedBitmap : endThumbBitmap;
        postInvalidate();
    }

    protected void drawSeekLine(Canvas canvas, float pos) {
        // Example: pos 0.5, track left 13 and width 374 give x = 200.
        float x = pos * trackRect.width() + trackRect.left;
        canvas.drawLine(x, trackRect.top, x, trackRect.bottom, seekLinePaint);
    }

    protected void drawControlPoint(Canvas canvas, float x, float y, boolean drawLeft, boolean drawRight) {
        float screenX = x * trackRect.width() + trackRect.left;
        // y is flipped so that 1 maps to the track top and 0 to its bottom.
        float screenY = (1 - y) * trackRect.height() + trackRect.top;

        // The radius equals padding, which is why the track is inset by the same amount.
        canvas.drawCircle(screenX, screenY, padding, thumbPaint);
        if(drawLeft) {
            canvas.drawRect(screenX - padding, screenY - padding, screenX, screenY + padding, thumbPaint);
        }
        if(drawRight) {
            canvas.drawRect(screenX, screenY - padding, screenX + padding, screenY + padding, thumbPaint);
        }
    }

    protected void drawCurve(Canvas canvas, float x1, float y1, float x2, float y2) {
        float screenX1 = x1 * trackRect.width() + trackRect.left;
        float screenY1 = (1 - y1) * trackRect.height() + trackRect.top;

        float screenX2 = x2 * trackRect.width() + trackRect.left;
        float screenY2 = (1 - y2) * trackRect.height() + trackRect.top;

        // The control points sit at 2/3 and 1/3 of the width and at 1/4 and 3/4 of the height, so
        // the segment eases like an S without leaving its x range. From (0,0) to (300,-120) the
        // controls are (200,-30) and (100,-90).
        float screenWidth = screenX2 - screenX1;
        float screenHeight = screenY2 - screenY1;

        curvePath.reset();
        curvePath.moveTo(screenX1, screenY1);
        curvePath.cubicTo(screenX1 + 2 * screenWidth / 3, screenY1 + screenHeight / 4, screenX1 + screenWidth / 3, screenY1 + 3 * screenHeight / 4, screenX2, screenY2);

        canvas.drawPath(curvePath, curvePaint);
    }

    protected void drawEndThumb(Canvas canvas) {
        PointF lastPoint = data.getLastPoint();
        // The pressed bitmap is chosen only while this exact point object is being dragged.
        Bitmap bitmap = lastPoint == currentlyModifiedPoint ? endThumbPressedBitmap : endThumbBitmap;
        drawThumb(canvas, bitmap, lastPoint.x * trackRect.width() + trackRect.left);
    }

    protected PointF findPointNearX(float x, float tolerance) {
        if(this.data == null) return null;

        screenToNormalized(x, 0, normalizedTouchPoint);
        // Converts the pixel tolerance into a fraction of the track width. The y bounds 0.25 and
        // 4.0 are fixed and in the same units as point y.
        float xTolerance = tolerance / trackRect.width();

        return data.findPointInRange(normalizedTouchPoint.x - xTolerance, normalizedTouchPoint.x + xTolerance, 0.25f, 4.0f);
    }

    protected void drawTrimShade(Canvas canvas, float pos, boolean isStartShade) {
        float x = pos * trackRect.width() + trackRect.left;
        // The start shade spans from the left edge to x, the end shade from x to the right edge.
        float finalX = isStartShade ? 0 : getWidth();

        canvas.drawRect(Math.min(x, finalX), 0, Math.max(x, finalX), getHeight(), overlayPaint);

        // diagonal hatching: first upwards along the trim line, then outwards along the top edge
        float tickSpace = getHeight() * 0.125f;
        // Each tick runs at 45 degrees down to the bottom edge, offset by its height above the
        // bottom in the shade's direction. With height 80 the spacing is 10, tickY steps 70, 60,
        // ... down to -10, then tickX steps 10 px outward until it leaves 0..width.
        float tickY = getHeight() - tickSpace;
        float direction = isStartShade ? -1.0f : 1.0f;
        float tickX = x;

        while (true) {
            canvas.drawLine(tickX, tickY, (getHeight() - tickY) * direction + tickX, getHeight(), tickPaint);
            if(tickY >= 0) {
                tickY -= tickSpace;
                continue;
            }
            if(!(tickX >= 0 && tickX <= getWidth())) break;
            tickX += direction * tickSpace;
        }

        // Doubled for the outer edge line, whose half past the view edge is clipped, then halved
        // so the trim line at x and later draws use the normal width.
        trimLinePaint.setStrokeWidth(trimLinePaint.getStrokeWidth() * 2);
        canvas.drawLine(finalX, 0, finalX, getHeight(), trimLinePaint);
        trimLinePaint.setStrokeWidth(trimLinePaint.getStrokeWidth() * 0.5f);
        canvas.drawLine(x, 0, x, getHeight(), trimLinePaint);
    }

    protected void drawStartThumb(Canvas canvas) {
        PointF firstPoint = data.getFirstPoint();
        Bitmap bitmap = firstPoint == currentlyModifiedPoint ? startThumbPressedBitmap : startThumbBitmap;
        drawThumb(canvas, bitmap, firstPoint.x * trackRect.width() + trackRect.left);
    }

    protected void drawThumb(Canvas canvas, Bitmap bitmap, float x) {
        // A square centered vertically on the track at the given x.
        int halfSize = (int) (getTrimThumbSize() / 2.0f);
        thumbRect.set((int) x - halfSize, trackRect.centerY() - halfSize, (int) x + halfSize, trackRect.centerY() + halfSize);
        // A null source rect scales the whole bitmap into thumbRect.
        canvas.drawBitmap(bitmap, null, thumbRect, null);
    }

    protected void screenToNormalized(float x, float y, PointF p) {
        // Inverse of the drawing mapping. With track left 13 and width 374, x = 200 gives 0.5; y
        // is flipped so the track top gives 1.
        p.set((x - trackRect.left) / trackRect.width(), 1 - (y - trackRect.top) / trackRect.height());
    }

    protected PointF findPointAt(float x, float y) {
        if(this.data == null) return null;

        screenToNormalized(x, y, normalizedTouchPoint);
        // The hit box is ±20% of track height in pixels horizontally, converted to normalized x.
        // Vertically it is ±0.2 in progress space, converted back with fromProgress to point
        // units.
        float touchDist = trackRect.height() * 0.2f;
        float xDist = touchDist / trackRect.width();

        return data.findPointInRange(normalizedTouchPoint.x - xDist, normalizedTouchPoint.x + xDist, data.fromProgress(normalizedTouchPoint.y - 0.2f), data.fromProgress(normalizedTouchPoint.y + 0.2f));
    }

    protected void updateSeekFromX(float x) {
        // Clamped to 0..1, so touches in the padding or outside the view pin to the track ends.
        float pos = Math.min(Math.max(0.0f, (x - trackRect.left) / trackRect.width()), 1.0f);
        setSeekPos(pos);
        if(seekListener != null) seekListener.onSeekChanged(TempoView.this, pos);
    }

    /**
     * Call order per gesture: started on down, changed on down, each move and up, and finished on
     * up or cancel.
     */
    public interface SeekListener {
        void onSeekStarted(TempoView view);

        void onSeekChanged(TempoView view, float pos);

        void onSeekFinished(TempoView view);
    }

    /**
     * Told when a long press asks to remove a middle point; the point is one of the data's points.
     */
    public interface RemovePointListener {
        void onRemovePointRequested(TempoView view, PointF point);
    }
}
