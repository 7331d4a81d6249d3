/*
 * Builds the music choices for the picker: an empty "no music" choice first, then the tracks
 * bundled in the "music" asset folder, then up to 15 user-added file paths. The user paths live in
 * a private SharedPreferences file under the keys "0" to "14", oldest first. addRecentMusic
 * rewrites that list through saveRecentPaths, and getRecentPaths reads it back. Track lengths for
 * file entries are kept in the same preferences under "length_" plus the entry key: saveLength
 * writes them and getFileEntries reads them back. Asset lengths come from the asset file name
 * instead.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import com.mobile.bizo.common.Log;
import com.mobile.bizo.videolibrary.epidemicsound.EpidemicTrack;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MusicEntriesManager {
    private static final String ASSETS_MUSIC_FOLDER = "music";
    private static final String USER_MUSIC_PREFS = "userMusic";
    private static final String LENGTH_KEY_PREFIX = "length_";

    private static final int MAX_RECENT_FILES = 15;

    /**
     * Passing true drops paths whose files no longer exist, so each save also prunes them. For
     * example, 15 stored paths plus a new one give 16, and the oldest at index 0 is then removed.
     */
    public static void addRecentMusic(Context context, String musicPath) {
        List<String> recentPaths = getRecentPaths(context, true);

        // Removing before adding turns a repeat into a move to the newest end, so the list never
        // holds duplicates.
        recentPaths.remove(musicPath);
        recentPaths.add(musicPath);
        while (recentPaths.size() > MAX_RECENT_FILES)
            recentPaths.remove(0);

        saveRecentPaths(context, recentPaths);
    }

    private static void saveRecentPaths(Context context, List<String> recentPaths) {
        SharedPreferences.Editor editor = getPrefs(context).edit();

        for (int fileIndex = 0; fileIndex < recentPaths.size(); fileIndex++)
            editor.putString(String.valueOf(fileIndex), recentPaths.get(fileIndex));
        // Clears the slots beyond the new size so that stale paths from a longer earlier list are
        // not read back. For example, saving 3 paths removes keys "3" to "14".
        for (int fileIndex = recentPaths.size(); fileIndex < MAX_RECENT_FILES; fileIndex++)
            editor.remove(String.valueOf(fileIndex));
        editor.commit();
    }

    private static MusicAssetsEntry createAssetEntry(String defaultName, String assetName, int length, AssetManager assets) {
        MusicAssetsEntry entry = new MusicAssetsEntry(defaultName, ASSETS_MUSIC_FOLDER + "/" + assetName, assets);
        entry.setLengthSec(length);

        return entry;
    }

    /**
     * The order is relied on elsewhere: index 0 is always the empty entry, and the last item is
     * the newest user file whenever any user file exists.
     */
    public static List<AbsMusicEntry> getAllEntries(Context context, boolean onlyExisting) {
        List<AbsMusicEntry> entries = new ArrayList<AbsMusicEntry>();

        // Empty music entry as music option
        entries.add(new MusicEmptyEntry(context.getString(R.string.music_entry_empty)));

        // Asset entries
        entries.addAll(getAssetEntries(context.getAssets()));

        // Get file entries
        entries.addAll(getFileEntries(context, onlyExisting));

        return entries;
    }

    /**
     * Entries whose getEpidemicTrack returns null are left out.
     */
    public static List<EpidemicTrack> getMusicTracks(Context context, boolean onlyExisting) {
        List<EpidemicTrack> tracks = new ArrayList<EpidemicTrack>();

        for (AbsMusicEntry entry : getAllEntries(context, onlyExisting)) {
            EpidemicTrack track = entry.getEpidemicTrack(context);

            if (track != null)
                tracks.add(track);
        }

        return tracks;
    }

    private static List<AbsMusicEntry> getAssetEntries(AssetManager assets) {
        return loadAssetEntries(assets);
    }

    private static List<AbsMusicEntry> getFileEntries(Context context, boolean onlyExisting) {
        List<AbsMusicEntry> entries = new ArrayList<AbsMusicEntry>();

        for (String musicPath : getRecentPaths(context, onlyExisting)) {
            File musicFile = new File(musicPath);
            AbsMusicEntry entry = new MusicFileEntry(musicFile.getName(), musicFile);
            // Files with no saved length get -1 from getSavedLength.
            entry.setLengthSec(getSavedLength(context, entry));

            entries.add(entry);
        }

        return entries;
    }

    private static int getSavedLength(Context context, AbsMusicEntry entry) {
        return getPrefs(context).getInt(LENGTH_KEY_PREFIX + entry.getKey(), -1);
    }

    private static List<String> getRecentPaths(Context context, boolean onlyExisting) {
        // Reading paths
        List<String> recentPaths = new ArrayList<String>();

        // Reads every fixed slot and skips empty ones, so the returned list is compacted and keeps
        // its oldest-to-newest order.
        for (int fileIndex = 0; fileIndex < MAX_RECENT_FILES; fileIndex++) {
            String musicPath = getPrefs(context).getString(String.valueOf(fileIndex), null);

            if (musicPath != null && (!onlyExisting || new File(musicPath).exists()))
                recentPaths.add(musicPath);
        }

        return recentPaths;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(USER_MUSIC_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Load all music entries from the assets music folder
     */
    private static List<AbsMusicEntry> loadAssetEntries(AssetManager assets) {
        List<AbsMusicEntry> paths = new ArrayList<AbsMusicEntry>();

        String categoryAssetFolder = ASSETS_MUSIC_FOLDER;

        String[] musicFiles = null;
        try {
            musicFiles = assets.list(categoryAssetFolder);
        }
        catch (IOException e) {
            Log.e("MusicEntriesManager", "Error parsing assets music", e);
        }

        if (musicFiles != null && musicFiles.length > 0) {
            // Sorting by file name makes the order predictable, so the leading prefix part
            // controls where each track appears.
            Arrays.sort(musicFiles);

            for (String musicFile : musicFiles) {
                if (musicFile.endsWith(".mp3") || musicFile.endsWith(".ogg")) {
                    // File name format: <prefix>_<length>_<name>.<ext>
                    String[] fileParts = musicFile.substring(0, musicFile.lastIndexOf(".")).split("_", 3);

                    // Names with fewer than two underscores are skipped, and files with other
                    // extensions were already filtered out above.
                    if (fileParts.length == 3) {
                        int length = -1;
                        try {
                            // A length that is not numeric leaves the value at -1, the same marker
                            // used for unknown file lengths.
                            length = Integer.parseInt(fileParts[1]);
                        } catch (Exception e) {
                        }

                        String defaultName = fileParts[2].replace("_", " ");
                        defaultName = defaultName.substring(0, 1).toUpperCase() + defaultName.substring(1);
                        paths.add(createAssetEntry(defaultName, musicFile, length, assets));
                    }
                }
            }
        }

        return paths;
    }

    /**
     * Updates the in-memory entry and also persists the value, so that entries rebuilt later by
     * getFileEntries get the same length.
     */
    public static void saveLength(Context context, AbsMusicEntry entry, int length) {
        entry.setLengthSec(length);
        getPrefs(context).edit().putInt(LENGTH_KEY_PREFIX + entry.getKey(), length).commit();
    }
}
