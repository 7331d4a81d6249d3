package com.mobile.bizo.ads;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * A native ad shipped with the application: its title, image and icon are resources.
 */
public class DefaultNativeAdData extends NativeAdData {

    protected final int titleResId;
    protected final int imageResId;
    protected final Integer iconResId;
    protected final Integer iconTextResId;

    public DefaultNativeAdData(int id, int titleResId, int imageResId, String packageName) {
        this(id, titleResId, imageResId, packageName, null, null);
    }

    /**
     * @param iconResId     the icon's drawable resource, null for none
     * @param iconTextResId the string shown in the icon's place when there is no icon, null for none
     */
    public DefaultNativeAdData(int id, int titleResId, int imageResId, String packageName, Integer iconResId, Integer iconTextResId) {
        super(id, packageName, null);
        this.titleResId = titleResId;
        this.imageResId = imageResId;
        this.iconResId = iconResId;
        this.iconTextResId = iconTextResId;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(titleResId);
    }

    @Override
    public Drawable getImageDrawable(Context context) {
        return ContextCompat.getDrawable(context, imageResId);
    }

    @Override
    public Drawable getIconDrawable(Context context) {
        return iconResId != null ? ContextCompat.getDrawable(context, iconResId) : null;
    }

    @Override
    public String getIconText(Context context) {
        return iconTextResId != null ? context.getString(iconTextResId) : null;
    }
}
