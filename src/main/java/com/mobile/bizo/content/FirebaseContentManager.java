package com.mobile.bizo.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.mobile.bizo.common.AppData;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.HashHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.common.NetHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Content kept in Firebase Remote Config: the value under the folder's name holds key=value entries
 * (as {@link ConfigDataManager} reads them). updateAsync downloads the files named under the
 * downloadable labels into filesDir/folder and then keeps the config in the preferences file named
 * fileName, which getParsedParams reads.
 */
public class FirebaseContentManager {
    private static final String CONFIG_KEY = "config";

    protected final Context context;
    protected final String fileName;
    protected final String folder;
    protected List<String> downloadableLabels = new ArrayList<String>();

    public FirebaseContentManager(Context context, String fileName, String folder) {
        this.context = context;
        this.fileName = fileName;
        this.folder = folder;
    }

    public void setDownloadableLabels(String... labels) {
        downloadableLabels = new ArrayList<String>(Arrays.asList(labels));
    }

    protected SharedPreferences getPreferences() {
        return context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    protected File getDownloadDir() {
        return new File(context.getFilesDir(), folder);
    }

    /**
     * @return the entries of the last update
     */
    public List<Map<String, String>> getParsedParams() {
        return ConfigDataManager.parseEntries(getPreferences().getString(CONFIG_KEY, ""));
    }

    /**
     * @return the local file of a downloadable address, or null when it is not downloaded
     */
    public File getDownloadableFile(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        File file = getDownloadTarget(url);
        return file.isFile() ? file : null;
    }

    protected File getDownloadTarget(String url) {
        return new File(getDownloadDir(), HashHelper.calculateMD5(url));
    }

    /**
     * Reads the remote config and downloads its files on a background thread.
     * @param forceDownload true to download files again that were downloaded already
     */
    public void updateAsync(final boolean forceDownload) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                update(forceDownload);
            }
        }, "FirebaseContentManager").start();
    }

    protected void update(boolean forceDownload) {
        String config = FirebaseRemoteConfig.getInstance().getString(folder);
        getDownloadDir().mkdirs();
        for (Map<String, String> params : ConfigDataManager.parseEntries(config)) {
            for (String label : downloadableLabels) {
                String url = params.get(label);
                if (TextUtils.isEmpty(url)) {
                    continue;
                }
                File target = getDownloadTarget(url);
                if (!forceDownload && target.isFile()) {
                    continue;
                }
                try {
                    NetHelper.download(context, Uri.parse(url), target);
                } catch (Throwable t) {
                    Log.w("FirebaseContentManager", folder + ": downloading " + url + " failed", t);
                }
            }
        }
        getPreferences().edit().putString(CONFIG_KEY, config).apply();
    }

    /**
     * market:// and Google Play links open the store, others a page.
     */
    public static AppData.Type getTypeFromLink(String link) {
        if (link != null && (link.startsWith("market://") || link.contains("play.google.com/store/apps"))) {
            return AppData.Type.MARKET;
        }
        return AppData.Type.URL;
    }

    /**
     * @return the "id" parameter of a store link, or null
     */
    public static String getPackageFromLink(String link) {
        if (TextUtils.isEmpty(link)) {
            return null;
        }
        try {
            return Uri.parse(link).getQueryParameter("id");
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * @return the ad type named by the text (case ignored), WINDOW when it names none
     */
    public static AppData.AdType parseAdType(String adType) {
        if (!TextUtils.isEmpty(adType)) {
            try {
                return AppData.AdType.valueOf(adType.trim().toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
            }
        }
        return AppData.AdType.WINDOW;
    }
}
