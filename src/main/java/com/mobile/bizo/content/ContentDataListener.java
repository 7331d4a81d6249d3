package com.mobile.bizo.content;

import android.content.Context;
import android.os.Parcelable;

import com.mobile.bizo.common.ConfigDataManager;

import java.util.List;
import java.util.Map;

/**
 * Must be Parcelable because ContentHelper writes it into its own parcel, which is stored as
 * worker input data.
 */
public interface ContentDataListener extends Parcelable {
	
	/**
	 * Allows to modify data entries before putting them into persistent storage.
	 * @return entries to persist
	 */
	List<Map<String, String>> onEntriesObtained(Context context, ConfigDataManager manager, List<Map<String, String>> configEntries);
	
	/**
	 * Called after data entries were put into persistent storage.
	 */
	void onEntriesPersisted(Context context, ConfigDataManager manager, List<Map<String, String>> configEntries);
	
	/**
	 * Called when download couldn't be finished successfully.
	 */
	void onDownloadingFailed(Context context, ConfigDataManager manager);
}
