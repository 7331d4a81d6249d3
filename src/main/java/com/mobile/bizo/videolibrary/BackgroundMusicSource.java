package com.mobile.bizo.videolibrary;

import android.net.Uri;

import java.io.File;

/**
 * A downloaded video entry: its name, language, the url it came from and the file it was saved to.
 */
public class BackgroundMusicSource {
    private final String name;
    private final String language;
    private final String url;
    private final String videoFilePath;

    public BackgroundMusicSource(String name, String language, String url, String videoFilePath) {
        this.name = name;
        this.language = language;
        this.url = url;
        this.videoFilePath = videoFilePath;
    }

    public String getLanguage() {
        return language;
    }

    public String getVideoFilePath() {
        return videoFilePath;
    }

    /**
     * The saved file as a uri string.
     */
    public String getUri() {
        return Uri.fromFile(new File(videoFilePath)).toString();
    }
}
