/*
 * Starts the app as Robolectric does from the manifest. It checks that the Application is
 * FastMotionApp and that the menu's three toolbar labels and the f8 view are on screen.
 */
package com.mobile.bizo.fastmotion;

import android.app.Application;
import android.widget.TextView;

import com.mobile.bizo.slowmotion.SlowMotionVideoEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app starts through the manifest's Application and the menu (the launcher) shows its toolbar and Start. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void menuShows() throws Exception {
        Application app = Host.prepare();
        assertTrue(app instanceof FastMotionApp);
        SlowMotionVideoEditor menu = Robolectric.buildActivity(SlowMotionVideoEditor.class).setup().get();
        // Runs the tasks posted during setup before the views are read.
        ShadowLooper.idleMainLooper();
        // Each toolbar item is searched on its own because all three hold their label under the
        // same id, i8.
        assertEquals("SHARE", ((TextView) menu.findViewById(R.id.d8).findViewById(R.id.i8)).getText().toString());
        assertEquals("ABOUT", ((TextView) menu.findViewById(R.id.D7).findViewById(R.id.i8)).getText().toString());
        assertEquals("MORE APPS", ((TextView) menu.findViewById(R.id.O7).findViewById(R.id.i8)).getText().toString());
        assertTrue(menu.findViewById(R.id.f8).isShown());
    }
}
