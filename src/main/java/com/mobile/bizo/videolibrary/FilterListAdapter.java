/*
 * Shows FFmpeg filters as list rows, each with a thumbnail, a name label and a checked state for
 * the selected row. Each row holds two labels, and getView makes one of them visible depending on
 * whether the filter is unlocked for the current user. Views are recycled through a ViewHolder
 * stored as the view's tag, and setSelectedPosition redraws the list so the check mark moves.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.mobile.bizo.common.Util;

import java.util.List;

public class FilterListAdapter extends ArrayAdapter<FFmpegManager.Filter> {
    private LayoutInflater inflater;
    /**
     * -1 means no row is checked, since no position ever equals it.
     */
    private int selectedPosition = -1;
    private float dimAlpha = 0.5f;
    private int layoutResId;

    private static class ViewHolder {
        public final ImageView thumbnail;
        public final CheckedTextView unlockedLabel;
        public final CheckedTextView lockedLabel;

        public ViewHolder(ImageView thumbnail, CheckedTextView unlockedLabel, CheckedTextView lockedLabel) {
            this.thumbnail = thumbnail;
            this.unlockedLabel = unlockedLabel;
            this.lockedLabel = lockedLabel;
        }
    }

    public FilterListAdapter(Context context, List<FFmpegManager.Filter> filters) {
        this(context, R.layout.filter_list_item, filters);
    }

    /**
     * getView inflates layoutResId rather than the resource passed to super.
     */
    private FilterListAdapter(Context context, int resource, List<FFmpegManager.Filter> objects) {
        super(context, android.R.layout.simple_spinner_item, objects);
        this.inflater = LayoutInflater.from(context);
        this.layoutResId = resource;
    }

    /**
     * Full-version users see every filter as unlocked; otherwise a filter is unlocked only when it
     * is absent from the application's getFFmpegFilters list. The application context must be a
     * VideoLibraryApp for the cast to succeed.
     */
    public static boolean isFilterUnlocked(Context context, FFmpegManager.Filter filter) {
        if (UsageManager.isFullVersion(context)) {
            return true;
        } else {
            VideoLibraryApp app = (VideoLibraryApp) context.getApplicationContext();
            return !app.getFFmpegFilters().contains(filter);
        }
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public void setDimAlpha(float value) {
        dimAlpha = value;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FFmpegManager.Filter filter = getItem(position);
        boolean filterUnlocked = isFilterUnlocked(getContext(), filter);

        View currentView = convertView;
        ImageView thumbnail;

        CheckedTextView unlockedLabel;
        CheckedTextView lockedLabel;

        // New rows look up their views once and cache them in a ViewHolder tag. Recycled rows
        // reuse that holder, which relies on every convertView coming from this adapter's layout.
        if (currentView == null) {
            currentView = inflater.inflate(layoutResId, parent, false);
            thumbnail = (ImageView) currentView.findViewById(R.id.filter_thumbnail);
            unlockedLabel = (CheckedTextView) currentView.findViewById(R.id.filter_label);
            lockedLabel = (CheckedTextView) currentView.findViewById(R.id.filter_label_locked);
            currentView.setTag(new ViewHolder(thumbnail, unlockedLabel, lockedLabel));
        } else {
            ViewHolder holder = (ViewHolder) currentView.getTag();
            thumbnail = holder.thumbnail;
            unlockedLabel = holder.unlockedLabel;
            lockedLabel = holder.lockedLabel;
        }

        // Only the label that matches the lock state is visible, and only it receives the text and
        // the checked state.
        CheckedTextView label = filterUnlocked ? unlockedLabel : lockedLabel;

        thumbnail.setImageResource(filter.getIconResId());
        unlockedLabel.setVisibility(filterUnlocked ? View.VISIBLE : View.GONE);
        lockedLabel.setVisibility(filterUnlocked ? View.GONE : View.VISIBLE);
        label.setText(filter.getNameResId());
        label.setChecked(position == selectedPosition);
        // Row height is forced to 60 dp, converted to pixels, on every call; inflating with parent
        // gives the row layout params, so this normally applies.
        ViewGroup.LayoutParams layoutParams = currentView.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.height = (int) Util.pxFromDp(getContext(), 60);
            currentView.setLayoutParams(layoutParams);
        }

        return currentView;
    }
}
