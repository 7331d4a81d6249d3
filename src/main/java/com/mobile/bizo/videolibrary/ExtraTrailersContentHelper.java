/*
 * Reads downloaded trailer entries, stored as string maps in a config manager's shared
 * preferences, and turns them into BackgroundMusicSource objects. It can filter them to the
 * current locale language and pick a random one whose video file exists on disk. The ContentHelper
 * base class receives a manager factory, a work name and the worker class from this subclass. The
 * Parcelable CREATOR lets the helper be rebuilt from a parcel, and the downloading worker returns
 * that same CREATOR.
 */
package com.mobile.bizo.videolibrary;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.LocaleHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.content.ContentHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ExtraTrailersContentHelper extends ContentHelper {
    // keys of a downloaded trailer entry
    public static final String NAME_KEY = "name";
    public static final String LANG_KEY = "lang";
    public static final String VIDEO_KEY = "video";
    public static final String VIDEO_FILEPATH_KEY = "video_filepath";
    
    /**
     * displayLength goes to the base class unchanged, and the factory supplies the trailers config
     * manager when one is needed.
     */
    public ExtraTrailersContentHelper(int displayLength) {
        super(displayLength, new ExtraTrailersManagerFactory());
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // RANDOM TRAILER PICK
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public BackgroundMusicSource pickRandomExistingTrailer(Application application) {
        List<BackgroundMusicSource> compatibleData = getTrailersForCurrentLanguage(application);

        // The shuffle reorders only the fresh list built by getTrailersForCurrentLanguage, so the
        // stored entries keep their order. The shuffled order decides which existing file wins.
        Collections.shuffle(compatibleData);

        // Entries whose file was deleted or never written are skipped. With an empty list, or when
        // no file exists, the loop ends and null is returned.
        for (BackgroundMusicSource temp: compatibleData)
            if(new File(temp.getVideoFilePath()).exists())
                return temp;

        return null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // DOWNLOADING METHODS IMPLEMENTATION
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public List<BackgroundMusicSource> getTrailersForCurrentLanguage(Application application) {
        List<BackgroundMusicSource> data = loadDownloadedTrailers(application);

        String langCode = LocaleHelper.getCurrentLanguage();

        ArrayList<BackgroundMusicSource> compatibleData = new ArrayList<BackgroundMusicSource>();
        for(BackgroundMusicSource s : data)
            if(langCode.equalsIgnoreCase(s.getLanguage()))
                compatibleData.add(s);

        return compatibleData;
    }

    public List<BackgroundMusicSource> loadDownloadedTrailers(Application application) {
        ConfigDataManager configDataManager = getConfigDataManager(application);

        ArrayList<BackgroundMusicSource> out = new ArrayList<BackgroundMusicSource>();
        // Each map is one entry. A missing key gives null for that field, and the null is passed
        // straight into the constructor.
        for (Map<String, String> item : configDataManager.fromSharedPreferences()) {
            try {
                String name = item.get(NAME_KEY);
                String lang = item.get(LANG_KEY);
                String videoUrl = item.get(VIDEO_KEY);
                String pathOnDisk = item.get(VIDEO_FILEPATH_KEY);

                out.add(new BackgroundMusicSource(name, lang, videoUrl, pathOnDisk));
            }
            catch (Throwable t) {
                Log.e("ExtraTrailersContentHelper", "Failed to create downloaded extra trailers data", t);
            }
        }

        return out;
    }

    @Override
    protected String getWorkName() {
        return "ExtraTrailersContentHelper";
    }

    @Override
    protected Class<? extends androidx.work.ListenableWorker> getServiceClass() {
        // The worker returned here hands back this class's CREATOR, so the helper and its worker
        // are paired both ways.
        return ExtraTrailersDownloadingService.class;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // PARCELABLE IMPLEMENTATION
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    // creates instances of this subclass from a parcel
    @SuppressWarnings("hiding")
    public static final Parcelable.Creator<ExtraTrailersContentHelper> CREATOR = new Parcelable.Creator<ExtraTrailersContentHelper>() {
        @Override
        public ExtraTrailersContentHelper createFromParcel(Parcel in) {
            return new ExtraTrailersContentHelper(in);
        }

        @Override
        public ExtraTrailersContentHelper[] newArray(int size) {
            return new ExtraTrailersContentHelper[size];
        }    
    };
    
    /**
     * This constructor is used by CREATOR. The base class restores its own state from the parcel.
     */
    public ExtraTrailersContentHelper(Parcel in) {
        super(in);
    }
}
