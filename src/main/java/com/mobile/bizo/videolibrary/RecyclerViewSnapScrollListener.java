/*
 * Tracks which adapter position a SnapHelper currently snaps to and reports it to a listener.
 * Behavior picks when the position is recomputed: on every scroll callback, or only when scrolling
 * settles to idle. updateSnapPosition compares the result with the last reported value in
 * snapPosition, so the listener fires only on an actual change.
 */
package com.mobile.bizo.videolibrary;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

public class RecyclerViewSnapScrollListener extends RecyclerView.OnScrollListener {
    /**
     * Starts as NO_POSITION, so the first valid position found always counts as a change;
     * NO_POSITION can itself be reported later if no snap view is found.
     */
    private int snapPosition = RecyclerView.NO_POSITION;
    private SnapHelper snapHelper;
    private Behavior behavior;
    private SnapPositionListener listener;

    public RecyclerViewSnapScrollListener(SnapHelper snapHelper, Behavior behavior, SnapPositionListener listener) {
        this.snapHelper = snapHelper;
        this.behavior = behavior;
        this.listener = listener;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (behavior == Behavior.NOTIFY_ON_SCROLL_STATE_IDLE && newState == RecyclerView.SCROLL_STATE_IDLE) {
            updateSnapPosition(recyclerView);
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (behavior == Behavior.NOTIFY_ON_SCROLL) {
            updateSnapPosition(recyclerView);
        }
    }

    /**
     * Yields NO_POSITION when the RecyclerView has no layout manager or the snap helper finds no
     * view to snap to.
     */
    int getSnapPosition(RecyclerView recyclerView, SnapHelper snapHelper) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager == null) {
            return RecyclerView.NO_POSITION;
        }
        View snapView = snapHelper.findSnapView(layoutManager);
        if (snapView == null) {
            return RecyclerView.NO_POSITION;
        }
        return layoutManager.getPosition(snapView);
    }

    void updateSnapPosition(RecyclerView recyclerView) {
        int position = getSnapPosition(recyclerView, snapHelper);
        boolean positionChanged = (snapPosition != position);
        if (positionChanged) {
            if (listener != null) {
                listener.onSnapPositionChange(position);
            }

            // Stored even when there is no listener, so a listener's absence never causes repeated
            // change detection.
            snapPosition = position;
        }
    }

    public enum Behavior {
        NOTIFY_ON_SCROLL,
        NOTIFY_ON_SCROLL_STATE_IDLE
    }

    public interface SnapPositionListener {
        void onSnapPositionChange(int position);
    }
}
