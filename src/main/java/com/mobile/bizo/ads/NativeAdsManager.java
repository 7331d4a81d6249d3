package com.mobile.bizo.ads;

import android.content.Context;

import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.common.LocaleHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;


public class NativeAdsManager {
	protected static final String DOWNLOAD_DIRECTORY_NAME_PREFIX = "native_ads_local";
	protected static final String PREFERENCES_NAME_PREFIX = "native_ads_local_preferences";

    public static final String[] DEFAULT_CONFIG_ADDRESSES = new String[] {"https://" + AppLibraryApp.HOMECLOUD_IP + "/reklamyNatywne" + "/native_ads_config.txt" };

    protected ConfigDataManager configDataManager;

	protected Context context;
	protected int id;
	
	public NativeAdsManager(Context context, int id, String[] configAddresses) {
		this.context = context;
		this.id = id;
		
		 configDataManager = new ConfigDataManager(context, configAddresses, true, getPreferencesName());

	     final File downloadDir = new File(context.getFilesDir(), getDownloadDirName());

	     // Add download action for icon image
	     configDataManager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.
	     		AdditionalDataDownloadConfiguration("icon", downloadDir, true) {
	    	 
	    	 @Override
	    	 public boolean onDownloadingError(Map<String, String> data) {
	    		 return !data.containsKey("package");	
	    	 }
	    	 
	         @Override
	         public String getDownloadFilePersistanceLabel() {
	             return "icon_filepath";
	         }
	     });
	     
	     // Add download action for big image
	     configDataManager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration("image", downloadDir, true) {
	         @Override
	         public String getDownloadFilePersistanceLabel() {
	             return "image_filepath";
	         }

	         @Override
	         public boolean onDownloadingError(Map<String, String> data) {
	             return true;
	         }
	     });
	     
	     // Add download action for the image in the current language
	     final String currentLang = LocaleHelper.getCurrentLanguage();
	     configDataManager.getAdditionalDownloadConfigurations().add(new ConfigDataManager.AdditionalDataDownloadConfiguration("image" + currentLang, downloadDir, true) {
	         @Override
	         public File getDownloadDestinationFile(String addressToDownload) {
	             File baseFile = super.getDownloadDestinationFile(addressToDownload);
	             // Prefix the downloaded file name with the language code
	             return baseFile == null ? null : new File(baseFile.getParentFile(), currentLang + "_" + baseFile.getName());
	         }
	         
	         @Override
	         public String getDownloadFilePersistanceLabel() {
	             return "image_filepath" + currentLang;
	         }

	         @Override
	         public boolean onDownloadingError(Map<String, String> data) {
	             return true;
	         }
	     });
	}

    public boolean downloadDataAsync(ConfigDataManager.ConfigDataListener listener) {
        if (!configDataManager.isDownloadInProgress()) {
            configDataManager.downloadConfigurationAsync(listener);
            return true;
        }
        return false;
    }


    /**
     * Name of the directory used for downloading the ads.
     *
     * @return Name of the download directory.
     */
    protected String getDownloadDirName() {
        return DOWNLOAD_DIRECTORY_NAME_PREFIX + id;
    }

    /**
     * Name of the Shared Preferences {@link NativeAdsManager} uses
     * to store information on downloaded ads.
     *
     * @return Name of the shared preferences.
     */
    protected String getPreferencesName() {
        return PREFERENCES_NAME_PREFIX + id;
    }

    /**
     * Creates a list of {@link NativeAdData} based on the downloaded data.
     * <p/>
     * Downloaded data can be empty if the downloading has not been started
     * or did not complete.
     *
     * @return List of native ads data created from the downloaded data.
     */
    protected List<NativeAdData> createDownloadedNativeAdData() {
        AppLibraryApp app = null;
        if (context.getApplicationContext() instanceof AppLibraryApp) {
            app = (AppLibraryApp) context.getApplicationContext();
        }
        if (app != null && app.isFirebaseRemoteConfigEnabled()) {
            List<NativeAdData> ads = app.getFirebaseNativeAdsManager().getData();
            if (!ads.isEmpty()) {
                return ads;
            }
        }

        return NativeAdData.fromConfigDataManager(configDataManager, createFilterPackages());
    }

    /**
     * Creates default native ads' data.
     *
     * @return List of default native ads data.
     */
    protected List<DefaultNativeAdData> createDefaultNativeAdData() {
        List<DefaultNativeAdData> result = new ArrayList<DefaultNativeAdData>();

        result.add(new DefaultNativeAdData(0, R.string.ad_ecc_arrow_title, R.drawable.ad_ecc_arrow_content, "com.karamba.labs.et", R.drawable.ad_ecc_arrow_icon, null));

        result.add(new DefaultNativeAdData(0, R.string.ad_images2video_title, R.drawable.ad_images2video_content, "com.mobile.bizo.videovoicechanger", null, R.string.ad_images2video_icon));

        result.add(new DefaultNativeAdData(0, R.string.ad_stickers_title, R.drawable.ad_stickers_content, "com.mobile.bizo.tattoo.two"));

        return result;
    }

    protected Set<String> createFilterPackages() {
        Set<String> result = new HashSet<String>();
        result.add(context.getPackageName());
        return result;
    }
}
