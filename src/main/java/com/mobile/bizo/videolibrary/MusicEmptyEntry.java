/*
 * Stands for a "no music" choice: it maps to a placeholder track and has no audio data, so opening
 * a stream always fails with IOException.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;

import com.mobile.bizo.videolibrary.epidemicsound.EpidemicTrack;

import java.io.FileInputStream;
import java.io.IOException;

public class MusicEmptyEntry extends AbsMusicEntry {
    
    public MusicEmptyEntry(String name) {
        super(name);
    }
    
    @Override
    public EpidemicTrack getEpidemicTrack(Context context) {
        return new EpidemicTrack.PlaceholderTrack(context);
    }
    
    @Override
    public FileInputStream openStream() throws IOException {
        throw new IOException("Cannot create FileInputStream for empty music entry");
    }
}
