/*
 * Decides touch interception for a list by drag direction: the base RecyclerView logic runs only
 * when the layout manager can scroll along the axis the finger moved most, otherwise the touch is
 * left to child views. A scroll listener added by each constructor tracks whether the list is
 * moving.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class MenuExamplesRecyclerView extends RecyclerView {
	/**
	 * Updated by the listener from initScrollTracking; any state but idle, including settling
	 * after a fling, counts as scrolling.
	 */
	private boolean scrolling = false;
	
	protected PointF lastDownPoint;
	protected boolean initialized;
	
	public MenuExamplesRecyclerView(Context context) {
		super(context);
		initScrollTracking();
	}
	
	public MenuExamplesRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initScrollTracking();
	}
	
	public MenuExamplesRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initScrollTracking();
	}
	
	protected void initScrollTracking() {
			if(!initialized) {
				lastDownPoint = new PointF();
				
				addOnScrollListener(new OnScrollListener() {
					@Override
					public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
						super.onScrollStateChanged(recyclerView, scrollState);
						scrolling = scrollState != RecyclerView.SCROLL_STATE_IDLE;
					}
				});
				
				initialized = true;
			}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		LayoutManager layoutManager = getLayoutManager();
		if(layoutManager == null) {
			return super.onInterceptTouchEvent(ev);
		}

		boolean scrollingHorizontally = true;

		switch(ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastDownPoint.set(ev.getX(), ev.getY());
				// While the list is moving, the base class receives a copy of this down event
				// relabelled as an up, and its result is returned directly, skipping the direction
				// check below.
				if(scrolling) {
					MotionEvent fakeUpEvent = MotionEvent.obtain(ev);
					fakeUpEvent.setAction(MotionEvent.ACTION_UP);
					return super.onInterceptTouchEvent(fakeUpEvent);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				float diffX = Math.abs(ev.getX() - lastDownPoint.x);
				float diffY = Math.abs(ev.getY() - lastDownPoint.y);
				// Example: down at (100,100) and a move to (110,140) give diffX 10 and diffY 40,
				// so the vertical axis wins and a horizontal-only layout manager yields false.
				scrollingHorizontally = diffY > diffX ? layoutManager.canScrollVertically() : layoutManager.canScrollHorizontally();
				break;
		}
		
		if(scrollingHorizontally) {
			return super.onInterceptTouchEvent(ev);
		}
		
		return false;
	}
}
