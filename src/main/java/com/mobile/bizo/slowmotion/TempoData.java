/*
 * Models a tempo curve as points ordered by x, where x runs over 0..1 and y is a tempo value. The
 * first and last points are the curve's ends and can't be removed; insertPoint adds interior
 * points, and insertPoint and movePoint both call adjustNeighbors and adjustEnds to keep
 * consecutive x values at least minSpacing apart and inside 0..1. getValueAt reads the curve by
 * interpolating between neighbours in the converter's progress space rather than in raw values.
 * The point list, spacing and point limit are written to and read from a Parcel.
 */
package com.mobile.bizo.slowmotion;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.mobile.bizo.common.LinearProgressFloatConverter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TempoData implements Parcelable {
	
	public static final float DEFAULT_MIN_STEP = 0.05f;
	
	public static final float MIN_VALUE = 0.25f;
	public static final float DEFAULT_VALUE = 1f;
	public static final float MAX_VALUE = 4f;
	
	public static final int MAX_POINTS = 10;
	
	protected float minSpacing;
	protected int maxPoints;
	
	/**
	 * Acts as the predecessor at the start of adjustNeighbors; only its x is used, and it is
	 * overwritten on each pass.
	 */
	protected PointF scratchPoint = new PointF();
	
	protected List points;
	
	/**
	 * Interpolation in getValueAt happens in this converter's progress space, not directly between
	 * y values.
	 */
	protected LinearProgressFloatConverter valueConverter = new LinearProgressFloatConverter(MIN_VALUE, DEFAULT_VALUE, MAX_VALUE);
	
	public TempoData() {
		this(DEFAULT_MIN_STEP, MAX_POINTS);
	}
	
	public TempoData(float minSpacing, int maxPoints) {
		// The ends are (0, 1) and (1, 1), since DEFAULT_VALUE also serves as the last x; the two
		// inserts then add a dip to 0.5 and a rise to 2.
		this(minSpacing, maxPoints,  0, DEFAULT_VALUE, DEFAULT_VALUE, DEFAULT_VALUE);
		
		insertPoint(0.3f, 0.5f);
		insertPoint(0.7f, 2f);
	}
	
	public TempoData(float minSpacing, int maxPoints, float firstX, float firstY, float lastX, float lastY) {
		this.minSpacing = minSpacing;
		this.maxPoints = maxPoints;
		
		points = new ArrayList();
		points.add(new PointF(firstX, firstY));
		points.add(new PointF(lastX, lastY));
	}
	
	/**
	 * Flattens the curve; newY is stored without clamping to MIN_VALUE..MAX_VALUE.
	 */
	public void setAllY(float newY) {
		Iterator pointsIter = points.iterator();
		while(pointsIter.hasNext()) {
			((PointF)pointsIter.next()).y = newY;
		}
	}
	
	public PointF getFirstPoint() {
		return points.isEmpty() ? null : (PointF) points.get(0);
	}
	
	public float getFirstY() {
		return points.isEmpty() ? DEFAULT_VALUE : ((PointF) points.get(0)).y;
	}
	
	public float getFirstX() {
		return points.isEmpty() ? 0 : ((PointF) points.get(0)).x;
	}
	
	public PointF getLastPoint() {
		return points.isEmpty() ? null : (PointF) points.get(points.size() - 1);
	}
	
	public float getLastY() {
		return points.isEmpty() ? DEFAULT_VALUE : ((PointF) points.get(points.size() - 1)).y;
	}
	
	/**
	 * An empty list reports 1, the end of the x range, through DEFAULT_VALUE.
	 */
	public float getLastX() {
		return points.isEmpty() ? DEFAULT_VALUE : ((PointF) points.get(points.size() - 1)).x;
	}
	
	/**
	 * Uses the first segment whose ends enclose dx, so a dx on a shared point takes the left
	 * segment; a dx outside the first and last x returns DEFAULT_VALUE. On the default curve, dx
	 * 0.5 lies halfway between x 0.3 and 0.7, so the result is the value halfway in progress
	 * between 0.5 and 2.
	 */
	public float getValueAt(float dx) {
		for(int i = 0; i < points.size() - 1; ++i) {
			if(((PointF)points.get(i)).x <= dx && ((PointF)points.get(i + 1)).x >= dx) {
				float dxSteep = dx - ((PointF)points.get(i)).x; 
				float dxTotal = ((PointF)points.get(i + 1)).x - ((PointF)points.get(i)).x;
				
				float firstProgress = valueToProgress(((PointF)points.get(i)).y);
				float secondProgress = valueToProgress(((PointF)points.get(i + 1)).y);
				
				return progressToValue(firstProgress + ((secondProgress - firstProgress)*(dxSteep / dxTotal)));
			} 
		}
			
		return DEFAULT_VALUE; 
	}
	
	/**
	 * The live list is returned, so a caller's changes skip clamping and spacing.
	 */
	public List getPoints() {
		return points;
	}
	
	public boolean isFull() {
		return points.size() >= maxPoints;
	}
	
	public PointF insertPoint(float dx, float y) {
		PointF result = null;
		
		// The ends stay fixed: dx must lie strictly inside 0..1, and nothing is added once
		// maxPoints is reached; a rejected call returns null.
		if(dx > 0f && dx < 1f && !isFull()) {
			Integer insertIndex = null;
			
			for(int i = 0; i < points.size() - 1; ++i) {
				if(((PointF)points.get(i)).x <= dx && ((PointF)points.get(i + 1)).x >= dx) {
					insertIndex = i + 1;
					break;
				}
			}
			
			if(insertIndex != null) {
				// Clamps y into MIN_VALUE..MAX_VALUE; a y of 5 is stored as 4.
				y = Math.min(Math.max(MIN_VALUE, y), MAX_VALUE);
				
				result = new PointF(dx, y);
				
				points.add(insertIndex, result);
				// With minSpacing 0.05 and points at 0.3 and 0.7, inserting at 0.32 leaves 0.7
				// alone on the forward pass and moves 0.3 back to 0.27 on the backward pass;
				// adjustEnds then keeps the outermost points inside 0..1.
				adjustNeighbors(insertIndex, true);
				adjustNeighbors(insertIndex, false);
				adjustEnds(true);
				adjustEnds(false);
			}
		}
		
		return result;
	}
	
	public PointF findPointDefault(float dx, float dy) {
		return findPoint(dx, dy, MIN_VALUE, MAX_VALUE);
	}
	
	/**
	 * dx and dy bound the x range and minY and maxY the y range, all inclusive; the first matching
	 * point in list order is returned, or null.
	 */
	public PointF findPoint(float dx, float dy, float minY, float maxY) {
		PointF result = null;
		
		Iterator it = points.iterator();
		while(it.hasNext()) {
			PointF point = (PointF) it.next();
			
			if(!(point.x >= dx && point.x <= dy)) {
				continue;
			}
			
			if(!(point.y >= minY && point.y <= maxY)) {
				continue;
			}
			
			result = point;
			break;
		}
		
		return result;
	}
	
	public boolean isRemovable(PointF point) {
		int index = points.indexOf(point);
		// Only interior points qualify; the first and last points are never removable.
		return index > 0 && index < points.size() - 1;
	}
	
	public boolean removePoint(PointF point) {
		int index = points.indexOf(point);
		if(index > 0 && index < points.size()  - 1) {
			points.remove(point);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Each interior point is removable, so this strips the curve to its two ends; isRemovable
	 * checks the index after earlier removals, and each middle point still has an interior index
	 * then.
	 */
	public void removeInvalidPoints() {
		Iterator it = points.iterator();
		
		while(it.hasNext()) {
			if(isRemovable((PointF) it.next())) {
				it.remove();
			}
		}
	}
	
	public void movePoint(PointF point, float dx, float newY) {
		int index = points.indexOf(point);
				
		// The direction of the move picks which side gets pushed; newY is stored without clamping.
		boolean forward = dx >= point.x;  
		
		point.set(dx, newY);
		
		adjustNeighbors(index, forward);
		// The opposite end is then clamped into 0..1 and the chain pulled in from there, which can
		// draw the moved point back. With spacing 0.05 and points at 0.9 and 1.0, moving 0.9 to
		// 0.98 first pushes the end to 1.03; this pass returns it to 1.0 and the moved point to
		// 0.95.
		adjustEnds(!forward);
	}
	
	public float progressToValue(float progress) {
		// Scales 0..1 progress to a 10000-step integer and truncates, so 0.12345 is read as 1234
		// steps.
		return valueConverter.progressToValue((int)(progress*10000), 10000);
	}
	
	public float valueToProgress(float value) {
		return (((float)valueConverter.valueToProgress(value, 10000))/((float)10000));
	}
	
	protected void adjustEnds(boolean start) {
		// An index just outside the list makes adjustNeighbors start from a virtual point beyond
		// that end.
		adjustNeighbors(start ? -1 : points.size(), start);
	}
	
	protected void adjustNeighbors(int newStart, boolean forward) {
		int direction = forward ? 1 : -1;
		
		int iter = 0;
		PointF prev = scratchPoint;
		
		// From the start, the virtual predecessor sits minSpacing before max(0, first x), so the
		// first point ends at 0 or above; from the end it sits minSpacing after min(1, last x), so
		// the last point ends at 1 or below.
		if(newStart < 0) {
			prev.x = Math.max(0, ((PointF) points.get(0)).x) - minSpacing;
		} else if (newStart >= points.size()) {
			prev.x = Math.min(1, ((PointF)points.get(points.size() - 1)).x)  + minSpacing;
			iter = points.size() - 1;
		} else {
			prev.x = ((PointF) points.get(newStart)).x;
			iter = newStart + direction;
		}
		
		while(iter >= 0 && iter < points.size()) {
			PointF point = (PointF) points.get(iter);
			
			// Forward passes push later points right to keep minSpacing, backward passes pull
			// earlier points left; the walk always continues to the end of the list rather than
			// stopping at the first point already far enough away.
			point.x = direction < 0 ?  Math.min(point.x, prev.x - minSpacing) : Math.max(point.x, prev.x + minSpacing);
			
			iter += direction;
			prev = point;
		}
	}
	
	/**
	 * Fields are read in the order writeToParcel writes them; the converter and scratch point come
	 * from their field initialisers.
	 */
	protected TempoData(Parcel in) {
		maxPoints = in.readInt();
		minSpacing = in.readFloat();
		points = in.createTypedArrayList(PointF.CREATOR);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(maxPoints);
		dest.writeFloat(minSpacing);
		dest.writeTypedList(points);
	}

	public static final Parcelable.Creator CREATOR = new TempoDataCreator();
}
