/*
 * Takes the icon, title and banner from resource ids instead of downloaded files, so these buttons
 * work without any download; the overrides don't read the base class's file and text fields.
 */
package com.mobile.bizo.adbutton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.DefaultAppData;
import com.mobile.bizo.common.Util;

/**
 * An ad button shipped with the application: its icon, banner and title are resources.
 */
public class DefaultAppAdButtonData extends AppAdButtonData {
	/**
	 * Size used for a drawable with no intrinsic size, which reports -1; e.g. a color drawable
	 * becomes a 128 x 128 bitmap.
	 */
	protected static final int DEFAULT_ICON_SIZE = 128;

	protected final int iconResId;
	protected final int bannerResId;
	protected final int titleResId;

	public DefaultAppAdButtonData(int id, AppData.Type type, String link, int iconResId, int bannerResId, int titleResId, String packageName) {
		super(id, type, link, packageName);
		this.iconResId = iconResId;
		this.bannerResId = bannerResId;
		this.titleResId = titleResId;
	}

	@Override
	public Bitmap getIcon(Context context) {
		// decodeResource returns null for resources that aren't bitmap images, such as vector or
		// shape drawables.
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), iconResId);
		if (bitmap != null) {
			return bitmap;
		}
		// Not a bitmap resource (e.g. a shape): drawn into a new bitmap, which the caller may recycle.
		Drawable drawable = ContextCompat.getDrawable(context, iconResId);
		if (drawable == null) {
			return null;
		}
		int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : DEFAULT_ICON_SIZE;
		int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : DEFAULT_ICON_SIZE;
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}

	@Override
	public String getText(Context context, boolean upperCase) {
		// The resource title, localised by the system, replaces the per-language map of downloaded
		// buttons.
		String text = context.getString(titleResId);
		return upperCase ? Util.toUpperCase(text) : text;
	}

	@Override
	public AppData getAppData() {
		// The banner comes from bannerResId, so no file path is given; unlike the base class this
		// never returns null.
		DefaultAppData data = new DefaultAppData(id, "", type, link, bannerResId, titleResId);
		data.setPackageName(packageName);
		return data;
	}
}
