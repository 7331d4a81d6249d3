package com.mobile.bizo.fastmotion;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The host creates the Application the manifest names. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    @Test
    public void manifestApplicationStarts() throws Exception {
        Application app = Host.prepare();
        assertEquals(FastMotionApp.class, app.getClass());
        assertEquals(FastMotionApp.class.getName(), app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).className);
    }
}
