/*
 * Holds an editable tempo curve: points sorted by x over 0..1, with y clamped to 0.25..4 when a
 * point is added. Adding or moving a point pushes its neighbours so that consecutive x values stay
 * at least minGap apart, then reapplies the 0..1 bounds from both ends. The first and last points
 * are never deleted by removePoint or removeMiddlePoints. valueAt samples the curve by
 * interpolating in the converter's progress space. The live points list is handed to callers
 * through getPoints and findPoint, and instances travel between components as a Parcelable.
 */
package com.mobile.bizo.fastmotion;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.mobile.bizo.common.LinearProgressFloatConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TempoData implements Parcelable {
	public static final float DEFAULT_MIN_GAP = 0.05f;
	public static final int DEFAULT_MAX_POINTS = 10;
	
	public static final float MIN_VALUE = 0.25f;
	public static final float NEUTRAL_VALUE = 1f;
	public static final float MAX_VALUE = 4f;
	
	public static final Parcelable.Creator<TempoData> CREATOR = new Parcelable.Creator<TempoData>() {
		public TempoData createFromParcel(Parcel in) {
		    return new TempoData(in);
		}
		
		public TempoData[] newArray(int size) {
		    return new TempoData[size];
		}
	};

	protected float minGap;
	protected int maxPoints;
	/*
	 * x:  0 - 1
	 * y: 0.25 - 4
	 */
	protected List<PointF> points;
	/**
	 * Scratch object that spreadPoints reuses as its starting anchor, avoiding an allocation per
	 * call. It is never itself part of points.
	 */
	protected PointF anchorPoint = new PointF();
	
	protected LinearProgressFloatConverter progressConverter = new LinearProgressFloatConverter(MIN_VALUE, NEUTRAL_VALUE, MAX_VALUE);
	
	public TempoData() {
		this(DEFAULT_MIN_GAP, DEFAULT_MAX_POINTS);
	}
	
	public TempoData(float minGap, int maxPoints) {
		// Ends at (0, 1) and (1, 1), plus inner points (0.3, 0.5) and (0.7, 2).
		this(minGap, maxPoints, 0f, NEUTRAL_VALUE, 1f, NEUTRAL_VALUE);
		addPoint(0.3f, 0.5f);
		addPoint(0.7f, 2f);
	}
	
	public TempoData(float minGap, int maxPoints, float p1x, float p1y, float p2x, float p2y) {
		this.minGap = minGap;
		this.maxPoints = maxPoints;
		this.points = new ArrayList<PointF>();
		points.add(new PointF(p1x, p1y));
		points.add(new PointF(p2x, p2y));
	}
	
	/**
	 * Reads the fields in the order writeToParcel writes them. anchorPoint and progressConverter
	 * come from their field initializers.
	 */
	protected TempoData(Parcel in) {
		maxPoints = in.readInt();
		minGap = in.readFloat();
		points = in.createTypedArrayList(PointF.CREATOR);	
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public PointF addPoint(float x, float y) {
		PointF newPoint = null;
		// An x outside the open interval 0..1, or a full list, is rejected with null. Otherwise
		// the new point goes into the first segment whose ends enclose x.
		if(x > 0f && x < 1f && !isFull()) {
			Integer index = null;
			for(int i = 0; i < points.size() - 1; i++) {
				if(points.get(i).x <= x && points.get(i + 1).x >= x) {
					index = i + 1;
					break;
				}
			}
			if(index != null) {
				newPoint = new PointF(x, Math.min(Math.max(MIN_VALUE, y), MAX_VALUE));
				points.add(index, newPoint);
				
				// Example with minGap 0.05 and the default points, adding x = 0.03: the leftward
				// pass moves the end point to -0.02. spreadFromEnds(true) then restores it to 0
				// and pushes the new point to 0.05. The right-end pass runs last, so its bound of
				// 1 wins when the points do not fit.
				spreadPoints(index, true);
				spreadPoints(index, false);
				
				spreadFromEnds(true);
				spreadFromEnds(false);
			}
		}
		return newPoint;
	}
	
	public float valueAt(float x) {
		for(int i = 0; i < points.size() - 1; i++) {
			if(points.get(i).x <= x && points.get(i + 1).x >= x) {
				float dx = (x - points.get(i).x) / (points.get(i + 1).x - points.get(i).x);
				
				// Interpolation happens in the converter's progress space rather than in raw y. An
				// x outside every segment yields NEUTRAL_VALUE.
				float v1 = toProgress(points.get(i).y);
				float v2 = toProgress(points.get(i + 1).y);

				return fromProgress(v1 + (v2 - v1) * dx);
			}
		}
		
		return NEUTRAL_VALUE;
	}
	
	protected void spreadFromEnds(boolean left) {
		spreadPoints(left ? -1 : points.size(), left);
	}
	
	protected void spreadPoints(int idx, boolean left) {
		// left true walks toward higher indices and pushes points right, while false walks toward
		// lower indices and pushes them left. Only points closer than minGap to the previously
		// visited one move.
		int dir = left ? 1 : -1;
		// walks from idx in direction dir, keeping at least minGap between neighbouring points
		PointF anchor = anchorPoint;
		// An index past either end anchors at that end point, clamped into 0..1 and offset by
		// minGap. The first visited point is therefore clamped into 0..1 before the walk
		// continues.
		if(idx < 0) {
			anchor.x = Math.max(0f, points.get(0).x) - minGap;
			idx = 0;
		} else if(idx >= points.size()) {
			anchor.x = Math.min(1f, points.get(points.size() - 1).x) + minGap;
			idx = points.size() - 1;
		} else {
			anchor.x = points.get(idx).x;
			idx += dir;
		}
		
		while(idx >= 0 && idx < points.size()) {
			PointF point = points.get(idx);
			if(dir < 0) {
				point.x = Math.min(point.x, anchor.x - minGap);
			} else {
				point.x = Math.max(point.x, anchor.x + minGap);
			}
			anchor = point;
			idx += dir;
		}
	}	
	
	public PointF getFirstPoint() {
		return points.isEmpty() ? null : points.get(0);
	}
	
	public float getFirstY() {
		return points.isEmpty() ? NEUTRAL_VALUE : points.get(0).y;
	}
	
	public float getFirstX() {
		return points.isEmpty() ? 0f : points.get(0).x;
	}
	
	public PointF getLastPoint() {
		return points.isEmpty() ? null : points.get(points.size() - 1);
	}
	
	public float getLastY() {
		return points.isEmpty() ? NEUTRAL_VALUE : points.get(points.size() - 1).y;
	}
	
	public float getLastX() {
		return points.isEmpty() ? NEUTRAL_VALUE : points.get(points.size() - 1).x;
	}
	
	public PointF findPoint(float x, float y) {
		return findPointInRange(x, y, MIN_VALUE, MAX_VALUE);
	}
	
	/**
	 * Here x and y are the lower and upper limits on a point's x. The first match in list order is
	 * returned, or null if none matches.
	 */
	public PointF findPointInRange(float x, float y, float minY, float maxY) {
		for(PointF p : points) {
			if(p.x >= x && p.x <= y && p.y >= minY && p.y <= maxY) {
				return p;
			}
		}
		return null;
	}
	
	public List<PointF> getPoints() {
		return points;
	}
	
	public boolean isFull() {
		return points.size() >= maxPoints;
	}
	
	public boolean isMiddlePoint(PointF point) {
		int index = points.indexOf(point);
		return index > 0 && index < points.size() - 1;
	}
	
	/**
	 * dx is the new x, not an offset, and y is stored without clamping. Moving right pushes later
	 * points right and then pulls them back from the right end; moving left does the mirror.
	 */
	public void movePoint(PointF point, float dx, float y) {
		int index = points.indexOf(point);
		boolean left = dx >= point.x;
		point.set(dx, y);
		spreadPoints(index, left);
		spreadFromEnds(!left);
	}
	
	public void removeMiddlePoints() {
		for(Iterator<PointF> iterator = points.iterator(); iterator.hasNext();) {
			if(isMiddlePoint(iterator.next())) {
				iterator.remove();
			}
		}
	}
	
	public boolean removePoint(PointF point) {
		int index = points.indexOf(point);
		if(index > 0 && index < points.size() - 1) {
			points.remove(point);
			return true;
		}
		return false;
	}
	
	public void setAllY(float y) {
		for(PointF p : points) {
			p.y = y;
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order must match the Parcel constructor: maxPoints, then minGap, then the points.
		dest.writeInt(maxPoints);
		dest.writeFloat(minGap);
		dest.writeTypedList(points);
	}

	public float fromProgress(float progress) {
		// The 0..1 fraction is scaled to 10000 steps and truncated, so results resolve to 1/10000
		// of the converter range.
		int progression = (int)(progress * 10000);
		return progressConverter.progressToValue(progression, 10000);
	}
	
	public float toProgress(float value) {
		int progress = progressConverter.valueToProgress(value, 10000);
		return progress / (float)10000;
	}
}
