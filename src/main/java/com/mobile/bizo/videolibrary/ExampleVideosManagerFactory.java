/*
 * Factory that supplies the app's examples ConfigDataManager; the application must be a
 * VideoLibraryApp or the cast throws.
 */
package com.mobile.bizo.videolibrary;

import android.app.Application;

import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.content.IContentDataManagerFactory;

public class ExampleVideosManagerFactory implements IContentDataManagerFactory {
    private static final long serialVersionUID = 1;

    @Override
    public ConfigDataManager createConfigDataManager(Application application) {
        return ((VideoLibraryApp)application).getExamplesConfig();
    }
}
