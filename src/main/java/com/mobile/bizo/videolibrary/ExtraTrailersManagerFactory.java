/*
 * Supplies the extra-trailers config manager by casting the Application to VideoLibraryApp and
 * returning its trailers config, so any other Application type throws ClassCastException. It is
 * Serializable with a fixed serialVersionUID.
 */
package com.mobile.bizo.videolibrary;

import android.app.Application;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.content.IContentDataManagerFactory;

import java.io.Serializable;

public class ExtraTrailersManagerFactory implements IContentDataManagerFactory,
        Serializable {
    private static final long serialVersionUID = 1L;

    @Override
    public ConfigDataManager createConfigDataManager(Application application) {
        return ((VideoLibraryApp)application).getTrailersConfig();
    }
}
