/*
 * Spinner that also notifies its listener when a selection is set to the item already selected, a
 * case in which the standard Spinner gives no callback.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

public class SameItemSelectedSpinner extends Spinner {
    public SameItemSelectedSpinner(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    protected AdapterView.OnItemSelectedListener listener;

    @Override
    public void setOnItemSelectedListener(final AdapterView.OnItemSelectedListener listener) {
        // Kept only here and never passed to super, so the superclass never calls it; only
        // setSelection below notifies it.
        this.listener = listener;
    }

    @Override
    public void setSelection(final int position) {
        super.setSelection(position);
        // After super.setSelection this holds whenever the selection took effect, so every call
        // notifies, including reselecting the same item.
        if (position == getSelectedItemPosition()) {
            if (listener != null) {
                listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            }
        }
    }

    public SameItemSelectedSpinner(final Context context, final int mode) {
        super(context, mode);
    }

    public SameItemSelectedSpinner(final Context context) {
        super(context);
    }
}
