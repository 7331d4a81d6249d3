package com.mobile.bizo.videolibrary;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The user's saved editing projects, kept as files in the "projects" folder of the app's files
 * directory.
 */
public class SavedProjects {

	public static List<File> getProjects(Context context) {
		File[] files = new File(StoragePaths.getFilesDirectory(context), "projects").listFiles();
		return files != null ? Arrays.asList(files) : new ArrayList<File>();
	}
}
