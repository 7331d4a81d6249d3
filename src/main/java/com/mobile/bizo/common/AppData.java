package com.mobile.bizo.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.mobile.bizo.content.FirebaseContentManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An app advertised in the more-apps list, the ads window or a banner: its banner image, link,
 * package and text (with translations).
 */
public class AppData implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum Type {
        MARKET, URL
    }

    public enum AdType {
        WINDOW, BANNERFULL, BANNERTEXT
    }

    protected final int index;
    protected final String banner;
    protected final Type type;
    protected final String link;
    protected String defaultBannerFile;
    protected String packageName;
    protected String defaultText;
    protected HashMap<String, String> textPerLanguage = new HashMap<String, String>();
    protected AdType adType = AdType.WINDOW;

    public AppData(int index, String banner, Type type, String link) {
        this.index = index;
        this.banner = banner;
        this.type = type;
        this.link = link;
    }

    /**
     * @return the values of the keys made of the prefix and a language code (as
     * {@link LocaleHelper#getCurrentLanguage()} gives it), by language code
     */
    public static Map<String, String> createLanguageMap(String prefix, Map<String, String> params) {
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            String key = param.getKey();
            if (key != null && key.length() > prefix.length() && key.startsWith(prefix)) {
                result.put(key.substring(prefix.length()), param.getValue());
            }
        }
        return result;
    }

    /**
     * Builds the apps of the entries the manager persisted, leaving out invalid ones and those of the
     * excluded packages.
     */
    public static List<AppData> fromConfigDataManager(ConfigDataManager manager, Set<String> packagesToExclude) {
        List<AppData> result = new ArrayList<AppData>();
        String language = LocaleHelper.getCurrentLanguage();
        int index = 0;
        for (Map<String, String> params : manager.fromSharedPreferences()) {
            try {
                String link = params.get("link");
                AppData data = new AppData(index, params.get("banner"), FirebaseContentManager.getTypeFromLink(link), link);
                String bannerFile = params.get("banner_filepath" + language);
                data.setDefaultBannerFile(bannerFile != null ? bannerFile : params.get("banner_filepath"));
                String packageName = params.get("package");
                if (TextUtils.isEmpty(packageName)) {
                    packageName = FirebaseContentManager.getPackageFromLink(link);
                }
                data.setPackageName(packageName);
                data.setDefaultText(params.get("text"));
                data.setTextPerLanguage(createLanguageMap("text", params));
                data.setAdType(FirebaseContentManager.parseAdType(params.get("adtype")));
                if (data.isValid() && (packagesToExclude == null || !packagesToExclude.contains(packageName))) {
                    result.add(data);
                    index++;
                }
            } catch (Throwable t) {
                Log.e("AppData", "Failed to create app data", t);
            }
        }
        return result;
    }

    public void setDefaultBannerFile(String defaultBannerFile) {
        this.defaultBannerFile = defaultBannerFile;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }

    public void setTextPerLanguage(Map<String, String> textPerLanguage) {
        this.textPerLanguage = new HashMap<String, String>(textPerLanguage);
    }

    public void setAdType(AdType adType) {
        this.adType = adType;
    }

    /**
     * Valid when it has a type and a link to open.
     */
    public boolean isValid() {
        return type != null && !TextUtils.isEmpty(link);
    }

    public String getLink() {
        return link;
    }

    public String getPackageName() {
        return packageName;
    }

    public AdType getAdType() {
        return adType;
    }

    /**
     * @return the text in the current language, else the default text
     */
    public String getText(Context context) {
        String text = textPerLanguage.get(LocaleHelper.getCurrentLanguage());
        return !TextUtils.isEmpty(text) ? text : defaultText;
    }

    /**
     * @return the banner read from its file, or null when there is none
     */
    public Drawable getBannerDrawable(Context context) {
        return BitmapHelper.decodeFileDrawable(context, defaultBannerFile);
    }
}
