/*
 * Launches the app the way a home-screen launcher would and dumps its first screen. The package
 * manager turns a MAIN/LAUNCHER intent into an Activity class. That class is built through its
 * full lifecycle with the same intent, and the main looper is drained so posted work runs before
 * anything is read. The decor view is then walked for visible text and drawn into a bitmap that is
 * written to disk.
 */
package com.mobile.bizo.fastmotion;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertNotNull;

/**
 * The program's start with Robolectric as the host: the manifest's Application is created, the host's part
 * is done ({@link Host}), the launcher Activity named by the manifest is started, and what its screen shows
 * is printed and saved as target/start.png. Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        Application app = Host.prepare();
        System.out.println("Application: " + app.getClass().getName());
        // setPackage limits resolution to the app's own package, so a launcher activity from any
        // other package can never match.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        assertNotNull("the manifest names no launcher", launcher);
        // asSubclass throws ClassCastException if the manifest's launcher is not an Activity,
        // which fails the test at this point.
        Class<? extends Activity> launcherClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // Makes the intent explicit, so the built Activity's getIntent() names its own component
        // as well as carrying the MAIN action and LAUNCHER category.
        launch.setClassName(app, launcherClass.getName());
        Activity activity = Robolectric.buildActivity(launcherClass, launch).setup().get();
        // Runs work that onCreate or onResume posted to the main looper, so the printed text and
        // the drawing show the settled screen.
        ShadowLooper.idleMainLooper();
        System.out.println("Launcher: " + launcherClass.getName());
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // createBitmap throws for a zero width or height, so each side is at least 1; a decor view
        // left at 0×0 gives a 1×1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if the target
        // directory does not exist there.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + png.getAbsolutePath());
    }

    /**
     * Depth-first walk that skips a view that is INVISIBLE or GONE together with its whole
     * subtree, adds two spaces of indent per level, and prints only TextViews with non-empty text,
     * which includes Buttons and EditTexts.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
