package com.mobile.bizo.common;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.mobile.bizo.content.FirebaseContentManager;

/**
 * An app shipped with the application: its banner and text are resources.
 */
public class DefaultAppData extends AppData {
    private static final long serialVersionUID = 1L;

    protected final int bannerResId;
    protected final int textResId;

    public DefaultAppData(int index, String banner, Type type, String link, int bannerResId) {
        this(index, banner, type, link, bannerResId, 0);
    }

    /**
     * @param textResId the text's string resource, 0 for none
     */
    public DefaultAppData(int index, String banner, Type type, String link, int bannerResId, int textResId) {
        super(index, banner, type, link);
        this.bannerResId = bannerResId;
        this.textResId = textResId;
        setPackageName(FirebaseContentManager.getPackageFromLink(link));
    }

    @Override
    public String getText(Context context) {
        return textResId != 0 ? context.getString(textResId) : super.getText(context);
    }

    @Override
    public Drawable getBannerDrawable(Context context) {
        return ContextCompat.getDrawable(context, bannerResId);
    }
}
