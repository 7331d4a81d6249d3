package com.mobile.bizo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloads config files made of key=value entries and keeps the entries in SharedPreferences.
 * <p/>
 * A config file holds one "key=value" per line; a blank line ends an entry and lines starting with
 * '#' are skipped. A config list (see {@link ConfigListsAddresses}) holds one config address per line.
 * For every {@link AdditionalDataDownloadConfiguration} the file named under its label is downloaded
 * and its local path is stored in the entry under {@link AdditionalDataDownloadConfiguration#getDownloadFilePersistanceLabel()}.
 */
public class ConfigDataManager {
    private static final String TAG = "ConfigDataManager";
    private static final String ENTRIES_KEY = "entries";

    protected final Context context;
    protected final String[] configAddresses;
    protected final ConfigListsAddresses configListsAddresses;
    protected final boolean mergeAllConfigs;
    protected final String preferencesName;
    protected final List<AdditionalDataDownloadConfiguration> additionalDownloadConfigurations = new ArrayList<AdditionalDataDownloadConfiguration>();
    private boolean downloadInProgress;
    private boolean disableNotification;

    /**
     * Downloads the entries of the first config address that answers.
     */
    public ConfigDataManager(Context context, String[] configAddresses, String preferencesName) {
        this(context, configAddresses, false, preferencesName);
    }

    /**
     * @param mergeAllConfigs true to join the entries of every config address that answers, false to
     * use only the first one
     */
    public ConfigDataManager(Context context, String[] configAddresses, boolean mergeAllConfigs, String preferencesName) {
        this(context, configAddresses, null, mergeAllConfigs, preferencesName);
    }

    /**
     * The config addresses are read from the config lists; the default ones are used when no list
     * can be read.
     */
    public ConfigDataManager(Context context, ConfigListsAddresses configListsAddresses, String preferencesName) {
        this(context, configListsAddresses.defaultConfigAddresses, configListsAddresses, false, preferencesName);
    }

    private ConfigDataManager(Context context, String[] configAddresses, ConfigListsAddresses configListsAddresses,
            boolean mergeAllConfigs, String preferencesName) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.configAddresses = configAddresses != null ? configAddresses : new String[0];
        this.configListsAddresses = configListsAddresses;
        this.mergeAllConfigs = mergeAllConfigs;
        this.preferencesName = preferencesName;
    }

    public List<AdditionalDataDownloadConfiguration> getAdditionalDownloadConfigurations() {
        return additionalDownloadConfigurations;
    }

    public synchronized boolean isDownloadInProgress() {
        return downloadInProgress;
    }

    public synchronized void setDownloadInProgress(boolean downloadInProgress) {
        this.downloadInProgress = downloadInProgress;
    }

    public synchronized void setDisableNotification(boolean disableNotification) {
        this.disableNotification = disableNotification;
    }

    protected SharedPreferences getPreferences() {
        return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    /**
     * @return the entries persisted by the last successful download, empty if there are none
     */
    public List<Map<String, String>> fromSharedPreferences() {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        String json = getPreferences().getString(ENTRIES_KEY, null);
        if (json == null) {
            return result;
        }
        try {
            JSONArray entries = new JSONArray(json);
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                Map<String, String> map = new LinkedHashMap<String, String>();
                Iterator<String> keys = entry.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, entry.getString(key));
                }
                result.add(map);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Reading persisted entries of " + preferencesName + " failed", e);
        }
        return result;
    }

    protected void persist(List<Map<String, String>> entries) {
        JSONArray array = new JSONArray();
        for (Map<String, String> entry : entries) {
            array.put(new JSONObject(entry));
        }
        getPreferences().edit().putString(ENTRIES_KEY, array.toString()).commit();
    }

    /**
     * Downloads the configuration on a background thread. The listener (may be null) is called on that
     * thread.
     */
    public void downloadConfigurationAsync(final ConfigDataListener listener) {
        setDownloadInProgress(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    downloadConfiguration(listener);
                } finally {
                    setDownloadInProgress(false);
                }
            }
        }, TAG).start();
    }

    protected void downloadConfiguration(ConfigDataListener listener) {
        List<Map<String, String>> entries = downloadEntries();
        if (entries == null) {
            if (listener != null) {
                listener.onConfigDownloadingFailed(this);
            }
            return;
        }
        if (listener != null) {
            entries = listener.onConfigEntriesObtained(this, entries);
        }
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        for (Map<String, String> entry : entries) {
            if (downloadAdditionalData(entry)) {
                result.add(entry);
            }
        }
        persist(result);
        if (listener != null) {
            listener.onConfigEntriesPersisted(this, result);
        }
    }

    /**
     * @return the downloaded entries, or null when no config address answered
     */
    protected List<Map<String, String>> downloadEntries() {
        List<Map<String, String>> entries = null;
        for (String address : resolveConfigAddresses()) {
            try {
                List<Map<String, String>> parsed = parseEntries(NetHelper.connectForAnswer(address));
                if (entries == null) {
                    entries = new ArrayList<Map<String, String>>();
                }
                entries.addAll(parsed);
                if (!mergeAllConfigs) {
                    break;
                }
            } catch (Throwable t) {
                Log.w(TAG, "Downloading config " + address + " failed", t);
            }
        }
        return entries;
    }

    protected List<String> resolveConfigAddresses() {
        List<String> addresses = new ArrayList<String>();
        if (configListsAddresses != null) {
            for (String listAddress : configListsAddresses.configListsAddresses) {
                try {
                    for (String line : NetHelper.connectForAnswer(listAddress).split("\n")) {
                        line = line.trim();
                        if (line.length() > 0 && !line.startsWith("#")) {
                            addresses.add(line);
                        }
                    }
                    if (!addresses.isEmpty()) {
                        break;
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "Downloading config list " + listAddress + " failed", t);
                }
            }
        }
        if (addresses.isEmpty()) {
            for (String address : configAddresses) {
                addresses.add(address);
            }
        }
        return addresses;
    }

    public static List<Map<String, String>> parseEntries(String text) {
        List<Map<String, String>> entries = new ArrayList<Map<String, String>>();
        Map<String, String> entry = new LinkedHashMap<String, String>();
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.length() == 0) {
                if (!entry.isEmpty()) {
                    entries.add(entry);
                    entry = new LinkedHashMap<String, String>();
                }
            } else if (!line.startsWith("#")) {
                int separator = line.indexOf('=');
                if (separator > 0) {
                    entry.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
                }
            }
        }
        if (!entry.isEmpty()) {
            entries.add(entry);
        }
        return entries;
    }

    /**
     * Downloads the files the entry names and stores their local paths in it.
     * @return false when the entry is to be dropped
     */
    protected boolean downloadAdditionalData(Map<String, String> entry) {
        for (AdditionalDataDownloadConfiguration configuration : additionalDownloadConfigurations) {
            String fileUrl = entry.get(configuration.getLabel());
            if (TextUtils.isEmpty(fileUrl)) {
                continue;
            }
            try {
                File destination = configuration.getDownloadDestinationFile(fileUrl);
                if (destination == null) {
                    throw new IllegalArgumentException("No destination file for " + fileUrl);
                }
                if (!configuration.isReusingDownloadedFile() || !destination.exists()) {
                    destination.getParentFile().mkdirs();
                    NetHelper.download(context, Uri.parse(fileUrl), destination);
                }
                entry.put(configuration.getDownloadFilePersistanceLabel(), destination.getAbsolutePath());
            } catch (Throwable t) {
                Log.w(TAG, "Downloading " + fileUrl + " failed", t);
                if (!configuration.onDownloadingError(entry)) {
                    return false;
                }
            }
        }
        return true;
    }

    public interface ConfigDataListener {
        /**
         * Allows to modify the entries before their files are downloaded and they are persisted.
         * @return entries to keep
         */
        List<Map<String, String>> onConfigEntriesObtained(ConfigDataManager manager, List<Map<String, String>> entries);

        void onConfigEntriesPersisted(ConfigDataManager manager, List<Map<String, String>> entries);

        void onConfigDownloadingFailed(ConfigDataManager manager);
    }

    public static class ConfigListsAddresses {
        /** Addresses of lists naming one config address per line. */
        public final String[] configListsAddresses;
        /** Config addresses used when no list can be read. */
        public final String[] defaultConfigAddresses;

        public ConfigListsAddresses(String[] configListsAddresses, String[] defaultConfigAddresses) {
            this.configListsAddresses = configListsAddresses != null ? configListsAddresses : new String[0];
            this.defaultConfigAddresses = defaultConfigAddresses;
        }
    }

    /**
     * Downloads the file whose address an entry holds under the label into the directory.
     */
    public static class AdditionalDataDownloadConfiguration {
        protected final String label;
        protected final File directory;
        protected final boolean reuseDownloadedFile;

        /**
         * @param reuseDownloadedFile true to keep a file already downloaded to the destination instead of
         * downloading it again
         */
        public AdditionalDataDownloadConfiguration(String label, File directory, boolean reuseDownloadedFile) {
            this.label = label;
            this.directory = directory;
            this.reuseDownloadedFile = reuseDownloadedFile;
        }

        public String getLabel() {
            return label;
        }

        public boolean isReusingDownloadedFile() {
            return reuseDownloadedFile;
        }

        /**
         * The entry key the local path is stored under.
         */
        public String getDownloadFilePersistanceLabel() {
            return label + "_filepath";
        }

        /**
         * @return the file named after the address' last path segment in the directory, or null when
         * the address names no file
         */
        public File getDownloadDestinationFile(String fileUrl) {
            String name = Uri.parse(fileUrl).getLastPathSegment();
            if (TextUtils.isEmpty(name) || name.contains("/") || name.equals(".") || name.equals("..")) {
                return null;
            }
            return new File(directory, name);
        }

        /**
         * Called when the file of the entry could not be downloaded.
         * @return true to keep the entry anyway, false to drop it
         */
        public boolean onDownloadingError(Map<String, String> configData) {
            return false;
        }
    }
}
