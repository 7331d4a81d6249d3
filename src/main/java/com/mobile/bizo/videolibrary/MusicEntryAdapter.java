package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mobile.bizo.common.Util;

import java.util.List;

/**
 * Special adapter representing all music
 */
public class MusicEntryAdapter extends ArrayAdapter<AbsMusicEntry> {
    private Context context;

    public MusicEntryAdapter(Context context, int resource, List<AbsMusicEntry> objects) {
        super(context, resource, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);

        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            // The height is converted from dp, so rows have the same physical height at any screen
            // density.
            params.height = (int) Util.pxFromDp(context, 50);

            int parentWidth = 0;
            if (parent != null) parentWidth = parent.getWidth();
            // The parent is null when refresh calls getView directly, and its width is 0 before
            // layout. In both cases the row falls back to MATCH_PARENT.
            if (parentWidth <= 0) parentWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = parentWidth;

            view.setLayoutParams(params);
        }

        // The single-argument setTextSize uses sp units.
        view.setTextSize(16);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setBackgroundResource(R.drawable.music_entry_background);

        return view;
    }
}
