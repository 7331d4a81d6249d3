/*
 * Background start-up task that moves the app's saved videos to their current storage location,
 * deletes the app storage directory if it is left empty, then creates a JPEG thumbnail for each
 * listed video that lacks one. A static running flag makes an execution that starts while another
 * is running skip all work, yet its onPostExecute still calls onDialogDismissed on the activity
 * and drops the reference. collectVideoFiles gathers videos by file-name prefix from the library
 * directory, the app storage directory and the public Movies directory.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.mobile.bizo.common.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ThumbnailInitTask extends AsyncTask<Void, Void, Void> {

	protected BaseActivity activity;
	protected static boolean running;
	
	public ThumbnailInitTask(BaseActivity activity) {
		this.activity = activity;
	}

	/**
	 * Thumbnail names replace the last four characters with ".jpg", e.g. video_12.mp4 becomes
	 * video_12.jpg; names of four or fewer characters are skipped, and a missing thumbs directory
	 * counts as having no thumbnails.
	 */
	private void createMissingThumbs() {
		final List<File> videos = listAllVideos(activity);
		final File thumbsDir = StoragePaths.getThumbsDir(activity);
		final String[] thumbs = thumbsDir != null ? thumbsDir.list() : null;
		final List<String> thumbsList = Arrays.asList(thumbs != null ? thumbs : new String[0]);
		for(final File v : videos) {
			if(v.getName().length() > 4) {
				final String thumbName = v.getName().substring(0, v.getName().length() - 4) + ".jpg";
				if(!thumbsList.contains(thumbName)) {
					createThumb(v, StoragePaths.getThumbFile(activity, thumbName));
				}
			}
		}
	}

	private void createThumb(File input, File output) {
		try {
			EditorTask.saveThumbnailFromFile(activity, input, output);
		} catch(Throwable e) {
			Log.d("InitTask", "cannot create thumb for video: " + e);
		}
	}

	public static List<File> listAllVideos(Context context) {
		return collectVideoFiles(context, true, true);
	}

	/**
	 * Legacy covers "video_" files in the library directory; scoped covers "video_" files in the
	 * app storage directory plus Movies files starting with the movies folder name and "_". A null
	 * listFiles result is skipped.
	 */
	public static List<File> collectVideoFiles(Context context, boolean includeLegacy, boolean includeScoped) {
		List<File> result = new ArrayList<>();

		if (includeLegacy) {
			File legacyDir = StoragePaths.getLibraryDir(context);
			File[] legacy = legacyDir.listFiles();
			if (legacy != null) {
				for (File f : legacy) {
					if (f.getName().startsWith("video_")) {
						result.add(f);
					}
				}
			}
		}

		if (includeScoped) {
			File scopedDir = StoragePaths.getAppStorageDir(context);
			File[] scoped = scopedDir.listFiles();
			if (scoped != null) {
				for (File f : scoped) {
					if (f.getName().startsWith("video_")) {
						result.add(f);
					}
				}
			}

			File movies = StoragePaths.getMoviesDir();
			String prefix = ((VideoLibraryApp) context.getApplicationContext()).getMoviesFolderName() + "_";
			File[] moviesFiles = movies.listFiles();
			if (moviesFiles != null) {
				for (File f : moviesFiles) {
					if (f.getName().startsWith(prefix)) {
						result.add(f);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Only the scoped sources, i.e. files outside the library directory.
	 */
	public static List<File> listMigratableVideos(Context context) {
		return collectVideoFiles(context, false, true);
	}

	protected boolean cleanupEmptyDir() {
		File dir = StoragePaths.getAppStorageDir(activity);
		return FileHelper.deleteDirIfEmpty(dir);
	}

	@Override
	protected Void doInBackground(Void... llist) {
		if(!running) {
			running = true;
			// Android 10 (Q) and newer migrate through MediaStore; older versions rename files
			// into the library directory.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				migrateMediaScoped();
			} else {
				migrateLegacyFiles();
			}
			// Runs after migration so a directory emptied by the move can be removed; thumbnails
			// come last so they see files at their new paths.
			cleanupEmptyDir();
			createMissingThumbs();
			running = false;
		}
		return null;
	}

	@SuppressWarnings("ResultOfMethodCallIgnored")
	protected void migrateLegacyFiles() {
		File libraryDir = StoragePaths.getLibraryDir(activity);
		for (File file : listMigratableVideos(activity)) {
			File newFile = new File(libraryDir, file.getName());
			try {
				file.renameTo(newFile);
				// Both the old and new paths are scanned whether or not renameTo succeeded, since
				// its result is ignored.
				FileHelper.scanMedia(activity, file);
				FileHelper.scanMedia(activity, newFile);
			} catch (Exception e) {
				Log.e("InitTask", new StringBuilder("Migrating failed for file ").append(file.toString()).toString(), e);
			}
		}
	}

	protected void migrateMediaScoped() {
		Uri collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		String namePattern = activity.getVideoLibraryApp().getMoviesFolderName() + "%";
		String dir = ((VideoLibraryApp) activity.getApplication()).getMoviesPath();
		FileHelper.migrateMediaScoped(activity, collection, namePattern, dir);
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Null check and reset keep the finished task from holding the activity.
		if(activity != null) {
			activity.onDialogDismissed();
		}
		activity = null;
	}
}
