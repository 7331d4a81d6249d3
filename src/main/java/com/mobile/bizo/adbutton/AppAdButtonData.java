package com.mobile.bizo.adbutton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.LocaleHelper;
import com.mobile.bizo.common.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The app an ad button advertises: its icon, its banner for the ads window, its link and text.
 */
public class AppAdButtonData {
	protected final int id;
	protected final AppData.Type type;
	protected final String link;
	protected final String packageName;
	protected String iconFile;
	protected String bannerFile;
	protected String defaultText;
	protected Map<String, String> textPerLanguage = new HashMap<String, String>();

	public AppAdButtonData(int id, AppData.Type type, String link, String packageName) {
		this.id = id;
		this.type = type;
		this.link = link;
		this.packageName = packageName;
	}

	public void setIconFile(String iconFile) {
		this.iconFile = iconFile;
	}

	public void setBannerFile(String bannerFile) {
		this.bannerFile = bannerFile;
	}

	public void setDefaultText(String defaultText) {
		this.defaultText = defaultText;
	}

	public void setTextPerLanguage(Map<String, String> textPerLanguage) {
		this.textPerLanguage = textPerLanguage;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getUrl() {
		return link;
	}

	/**
	 * @return the icon, or null when it can't be read
	 */
	public Bitmap getIcon(Context context) {
		return iconFile != null ? BitmapFactory.decodeFile(iconFile) : null;
	}

	/**
	 * @return the text in the current language, else the default one
	 */
	public String getText(Context context, boolean upperCase) {
		String text = textPerLanguage.get(LocaleHelper.getCurrentLanguage());
		if (TextUtils.isEmpty(text)) {
			text = defaultText;
		}
		return upperCase ? Util.toUpperCase(text) : text;
	}

	/**
	 * @return the ad to show in the ads window, or null when there is no banner
	 */
	public AppData getAppData() {
		if (bannerFile == null || !new File(bannerFile).isFile()) {
			return null;
		}
		AppData data = new AppData(id, bannerFile, type, link);
		data.setDefaultBannerFile(bannerFile);
		data.setPackageName(packageName);
		data.setDefaultText(defaultText);
		data.setTextPerLanguage(textPerLanguage);
		return data;
	}
}
