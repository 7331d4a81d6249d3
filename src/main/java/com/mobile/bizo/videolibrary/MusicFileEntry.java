/*
 * Wraps a music track that is already a file on disk, opened with a plain FileInputStream and
 * exposed as a file-backed track.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;

import com.mobile.bizo.videolibrary.epidemicsound.EpidemicTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MusicFileEntry extends AbsMusicEntry {
    private static final long serialVersionUID = 1L;
    
    private File musicFile;
    
    public MusicFileEntry(String name, File musicFile) {
        super(name);
        
        this.musicFile = musicFile;
    }
    
    @Override
    public EpidemicTrack getEpidemicTrack(Context context) {
        return new EpidemicTrack.FileTrack(this);
    }
    
    @Override
    public FileInputStream openStream() throws IOException {
        return new FileInputStream(musicFile);
    }
    
    public File getMusicFile() {
        return musicFile;
    }
    
    @Override
    public String getKey() {
        return musicFile.getAbsolutePath();
    }
}
