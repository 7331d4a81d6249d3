/*
 * Builds the File locations that the app reads and writes. Internal files-dir paths hold movie
 * data and temp work, and app-specific external paths hold thumbnails and recorded or extra
 * movies. Shared external-storage folders hold the library, and the public Movies directory is
 * also used. Some getters create their directory as a side effect and others only compute the
 * path; the getters that depend on the external files dir return null when it is unavailable.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StoragePaths {
	
	/**
	 * App-specific external files directory, or null if it can't be obtained.
	 */
	public static File getExternalDir(Context context) {
	    try {
	        // getExternalFilesDir may itself return null when shared storage isn't mounted, and
	        // that null passes through to callers just like the null from the catch.
	        return context.getExternalFilesDir(null);
	    } catch(Throwable e) {
	        return null;
        }
	}

	
	/**
	 * Internal app files directory.
	 */
	public static File getFilesDirectory(Context context) {
		return context.getFilesDir();
	}
	
    public static File getMovieDir(Context context) {
        return new File(getFilesDirectory(context), "movie");
    }

    public static File getExtraMovieFile(Context context) {
        // getExternalDir is called twice; the path is built only when the first call returns a
        // non-null dir.
        return getExternalDir(context) != null ? new File(getExternalDir(context), EXTRA_MOVIE_FILE_NAME) : null;
    }

    public static final String EXTRA_MOVIE_FILE_NAME = "extraMovie.mp4";

    public static File getExtraTrailersDir(Context context) {
        File result = new File(context.getFilesDir(), "extraTrailers");
        // The mkdirs result is ignored; the File is returned even if the directory couldn't be
        // created.
        result.mkdirs();
        return result;
    }
	 
    public static File getAppStorageDir(Context context) {
        // Only computes the path; unlike getLibraryDir, it creates nothing. The application
        // context must be a VideoLibraryApp, or the cast throws ClassCastException.
        return new File(Environment.getExternalStorageDirectory(), ((VideoLibraryApp) context.getApplicationContext()).getMoviesFolderName());
    }
    
    public static File getCopyTempDir(Context context) {
        File result = new File(context.getFilesDir(), "CopyTemp");
        // mkdir creates only the last level, which works here because getFilesDir already exists.
        result.mkdir();
        return result;
    }
	

    public static File getVideoFile(Context context, String format) {
        // format is appended as is, so it must include the dot; ".mp4" gives video.mp4.
        return new File(context.getFilesDir(), "video" + format);
    }

    public static File getProcessingTempDir(Context context) {
        File result = new File(context.getFilesDir(), "ProcessingTemp");
        result.mkdir();
        return result;
    }

    public static File getMoviesDir() {
        // The shared public Movies folder, not an app-specific one; it is created if missing.
        File result = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        result.mkdirs();
        return result;
    }

    public static File getRecordedMovieFile(Context context) {
        File result = getExternalDir(context);
        if(result != null) {
            return new File(result, "recordedMovie.mp4");
        }
        return null;
    }

    public static File getLibraryDir(Context context) {
        File result = new File(Environment.getExternalStorageDirectory(), ((VideoLibraryApp) context.getApplicationContext()).getMoviesPath());
        result.mkdirs();
        return result;
    }


	
    /**
     * Returns null when external storage is unavailable, so callers must check before using the
     * file.
     */
    public static File getThumbFile(Context context, String name) {
        File thumbsDir = getThumbsDir(context);
        if(thumbsDir != null) {
            return new File(thumbsDir, name);
        }
        return null;
    }

    public static File getThumbsDir(Context context) {
        File externalDir = getExternalDir(context);
        if(externalDir == null) {
            return null;
        }
        File result = new File(externalDir, "Thumbs");
        result.mkdirs();
        return result;
    }

}
