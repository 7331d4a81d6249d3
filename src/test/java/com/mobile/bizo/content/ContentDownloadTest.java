package com.mobile.bizo.content;

import androidx.work.ListenableWorker;
import androidx.work.impl.model.WorkSpec;

import com.mobile.bizo.adbutton.AppAdButtonContentHelper;
import com.mobile.bizo.adbutton.AppAdButtonData;
import com.mobile.bizo.common.ConfigDataManager;
import com.mobile.bizo.fastmotion.FastMotionApp;
import com.mobile.bizo.fastmotion.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The ad button's content download (WorkManager work): without a connection it is retried after the failure interval;
 *  the retry reads the stand-in's config list, stores its entry with the icon and banner files and is due again a day later.
 *  While the app was never opened the content is stale: nothing is downloaded and it is checked again later. */
@RunWith(RobolectricTestRunner.class)
public class ContentDownloadTest {

    @Test
    public void failedDownloadIsRetriedAndStoresListAndBanners() throws Exception {
        FastMotionApp app = (FastMotionApp) Host.prepare();
        Host.startWorkManager();
        app.appInForeground(); // the user has the app open (the process lifecycle's ON_START), so the content is not stale
        AppAdButtonContentHelper helper = app.getAppAdButtonContentHelper();
        String name = AppAdButtonContentHelper.class.getCanonicalName();
        helper.startDownload(app);
        WorkSpec work = Host.enqueuedWork(name, null);

        ProxySelector network = ProxySelector.getDefault();
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 9))); // no connection gets through
        try {
            assertEquals(ListenableWorker.Result.success(), Host.runWork(work));
        } finally {
            ProxySelector.setDefault(network);
        }
        assertTrue(helper.getAds(app).isEmpty());
        WorkSpec retry = Host.enqueuedWork(name, work);
        assertEquals(ContentHelper.DEFAULT_FAILURE_INTERVAL_MS, retry.initialDelay);

        assertEquals(ListenableWorker.Result.success(), Host.runWork(retry));
        List<AppAdButtonData> ads = helper.getAds(app);
        assertEquals("com.example.tempo.voice", ads.get(0).getPackageName());
        assertNotNull(ads.get(0).getIcon(app));
        assertNotNull(ads.get(0).getAppData());
        assertEquals(ContentHelper.DEFAULT_SUCCESS_INTERVAL_MS, Host.enqueuedWork(name, retry).initialDelay);
    }

    @Test
    public void workDuringARunningDownloadEndsAndIsRetriedLater() throws Exception {
        FastMotionApp app = (FastMotionApp) Host.prepare();
        Host.startWorkManager();
        app.appInForeground();
        AppAdButtonContentHelper helper = app.getAppAdButtonContentHelper();
        String name = AppAdButtonContentHelper.class.getCanonicalName();
        helper.startDownload(app);
        WorkSpec work = Host.enqueuedWork(name, null);
        ConfigDataManager manager = helper.getConfigDataManager(app);
        manager.setDownloadInProgress(true); // an earlier run's download has not ended yet
        try {
            assertEquals(ListenableWorker.Result.success(), Host.runWork(work));
        } finally {
            manager.setDownloadInProgress(false);
        }
        assertEquals(ContentHelper.DEFAULT_FAILURE_INTERVAL_MS, Host.enqueuedWork(name, work).initialDelay);
    }

    @Test
    public void appNeverOpenedIsStaleAndCheckedLater() throws Exception {
        FastMotionApp app = (FastMotionApp) Host.prepare();
        Host.startWorkManager();
        AppAdButtonContentHelper helper = app.getAppAdButtonContentHelper();
        String name = AppAdButtonContentHelper.class.getCanonicalName();
        helper.startDownload(app);
        WorkSpec work = Host.enqueuedWork(name, null);
        assertEquals(ListenableWorker.Result.success(), Host.runWork(work));
        assertTrue(helper.getAds(app).isEmpty());
        assertEquals(ContentHelper.DEFAULT_FAILURE_INTERVAL_MS, Host.enqueuedWork(name, work).initialDelay);
    }
}
