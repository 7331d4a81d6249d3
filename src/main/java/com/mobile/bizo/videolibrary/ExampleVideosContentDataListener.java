/*
 * Data listener for example videos. It passes downloaded entries through unchanged, records the
 * entry count when entries are persisted and posts a notification when that count grew. It also
 * flags the downloaded dialog on every persist, and it carries no state, so its Parcelable methods
 * write and read nothing.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.content.ContentDataListener;

import java.util.List;
import java.util.Map;

public class ExampleVideosContentDataListener implements ContentDataListener {

    public ExampleVideosContentDataListener() {
    }

    public ExampleVideosContentDataListener(Parcel parcel) {
    }

    @Override
    public List<Map<String, String>> onEntriesObtained(Context context, ConfigDataManager configDataManager, List<Map<String, String>> list) {
        return list;
    }

    @Override
    public void onEntriesPersisted(Context context, ConfigDataManager configDataManager, List<Map<String, String>> list) {
        // The old count must be read before setDownloadedCount overwrites it. For example, 3
        // stored and 5 persisted gives diff 2 and a notification; 5 and 5 or 5 and 4 give none.
        int downloadedCount = ExampleVideosContentHelper.getDownloadedCount(context);
        int size = list.size();
        ExampleVideosContentHelper.setDownloadedCount(context, size);
        if (size > downloadedCount) {
            ExampleVideosContentHelper.showNewVideosNotification(context);
        }
        // Set on every persist, even when no entries were added.
        ExampleVideosContentHelper.setShowDownloadedDialog(context, true);
    }

    @Override
    public void onDownloadingFailed(Context context, ConfigDataManager configDataManager) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
    }

    public static final Parcelable.Creator<ExampleVideosContentDataListener> CREATOR = new Parcelable.Creator<ExampleVideosContentDataListener>() {

        @Override
        public ExampleVideosContentDataListener createFromParcel(Parcel parcel) {
            return new ExampleVideosContentDataListener(parcel);
        }

        @Override
        public ExampleVideosContentDataListener[] newArray(int i) {
            return new ExampleVideosContentDataListener[i];
        }
    };
}
