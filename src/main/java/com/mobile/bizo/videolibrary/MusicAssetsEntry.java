/*
 * Represents a music track stored inside the app's assets, addressed by a path and read through an
 * AssetManager. It can hand out the asset as a FileInputStream or as a descriptor for playback. It
 * can also copy the asset's bytes to a real file and return a MusicFileEntry with the same name,
 * so later code can treat the track like any file on disk.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import com.mobile.bizo.videolibrary.epidemicsound.EpidemicTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MusicAssetsEntry extends AbsMusicEntry {
    
    private AssetManager assets;
    private String pathInAssets;
    
    public MusicAssetsEntry(String name, String pathInAssets, AssetManager assets) {
        super(name);
        this.assets = assets;
        this.pathInAssets = pathInAssets;
    }
    
    @Override
    public EpidemicTrack getEpidemicTrack(Context context) {
        return new EpidemicTrack.AssetTrack(this);
    }
    
    @Override
    public FileInputStream openStream() throws IOException {
        // openFd only works for assets stored uncompressed in the package, and the stream it
        // returns covers just this asset's byte range.
        return assets.openFd(pathInAssets).createInputStream();
    }
    
    private void copyAssetToFile(File outTempMusicFile) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = assets.open(pathInAssets);
            outputStream = new FileOutputStream(outTempMusicFile);
            
            byte[] buffer = new byte[10240];
            int read = 0;
            // read returns -1 at end of stream, which ends the loop; each pass writes only the
            // bytes actually read, up to 10240.
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
            
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
            try {
                outputStream.close();
            } catch (Exception e) {
            }
        }
    }
    
    public MusicFileEntry copyToFileEntry(File outFile) throws IOException {
        copyAssetToFile(outFile);
        
        MusicFileEntry result = new MusicFileEntry(getName(), outFile);
        return result;
    }
    
    public AssetFileDescriptor openAssetFileDescriptor() throws IOException {
        return assets.openFd(pathInAssets);
    }
    
    public String getPathInAssets() {
        return pathInAssets;
    }
}
