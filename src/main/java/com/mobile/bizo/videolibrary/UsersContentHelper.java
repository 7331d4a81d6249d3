/*
 * Configures content downloading for user videos. It reuses ExampleVideosContentHelper, returns no
 * stale-after value, and schedules UsersContentDownloadingService under the work name
 * "UsersContentHelper". It is Parcelable, so the worker can rebuild it through CREATOR.
 */
package com.mobile.bizo.videolibrary;

import android.os.Parcel;
import android.os.Parcelable;

public class UsersContentHelper extends ExampleVideosContentHelper {
	
	private static final long serialVersionUID = 1L;

    public UsersContentHelper() {
        super();
    }

    @Override
    public Long getStaleAfterMillis() {
        return null;
    }

    @Override
    protected Class<? extends androidx.work.ListenableWorker> getServiceClass() {
        return UsersContentDownloadingService.class;
    }

    @Override
    protected String getWorkName() {
        return "UsersContentHelper";
    }

    public UsersContentHelper(Parcel parcel) {
        super(parcel);
    }

    /**
     * Rebuilds helpers through the Parcel constructor; UsersContentDownloadingService.getCreator
     * returns this.
     */
    public static final Parcelable.Creator<UsersContentHelper> CREATOR = new Parcelable.Creator<UsersContentHelper>() {
        @Override
        public UsersContentHelper createFromParcel(Parcel parcel) {
            return new UsersContentHelper(parcel);
        }

        @Override
        public UsersContentHelper[] newArray(int i) {
            return new UsersContentHelper[i];
        }
    };

}
