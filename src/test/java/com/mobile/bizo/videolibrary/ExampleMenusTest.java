package com.mobile.bizo.videolibrary;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.widget.VideoView;

import androidx.work.impl.model.WorkSpec;

import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.fastmotion.Host;
import com.mobile.bizo.slowmotion.SlowMotionVideoEditor;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** The menu downloads the example videos' config (WorkManager work) and then plays the downloaded main example.
 *  The other menus open through their Intent: VideoEditorExamples with its category tabs (this app adds no feed
 *  categories, so All and Liked); VideoEditorMoments lists the moments its subclass names, served by MomentMedia
 *  from assets/moments/, and plays the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class ExampleMenusTest {

    /** An app's moments menu names its moments; this app's names none, so the test's names the bundled sample. */
    public static class SampleMoments extends VideoEditorMoments {
        @Override
        protected List<String> getBaseModuleNames() {
            return Collections.singletonList("sample");
        }
    }

    private Application app;

    @Before
    public void answered() throws Exception {
        app = Host.prepare();
        AppLibraryActivity.setUserAge(app, AppLibraryActivity.UserAge._18_AND_MORE);
        AppLibraryActivity.setGDPRAccepted(app, true);
    }

    @Test
    public void downloadedMainExamplePlaysInMenu() throws Exception {
        Host.startWorkManager();
        ((AppLibraryApp) app).appInForeground(); // the process lifecycle's ON_START: the content is not stale
        Robolectric.buildActivity(SlowMotionVideoEditor.class).setup().pause().stop().destroy();
        WorkSpec work = Host.enqueuedWork(ExampleVideosContentHelper.class.getCanonicalName(), null);
        Host.runWork(work);
        VideoEditor menu = Robolectric.buildActivity(SlowMotionVideoEditor.class).setup().get();
        File clip = new File(app.getFilesDir(), "examples/main_example.mp4");
        assertEquals(new File(StubServer.ROOT, "www/backend.example/examples/main_example.mp4").length(), clip.length());
        assertEquals(clip.getPath(), shadowOf(menu.examplesVideoView).getVideoPath());
    }

    @Test
    public void examplesOpenWithCategoryTabs() {
        VideoEditorExamples examples = Robolectric.buildActivity(VideoEditorExamples.class, new Intent(app, VideoEditorExamples.class)).setup().get();
        assertEquals(2, examples.tabLayout.getTabCount());
        assertEquals(app.getString(R.string.examples_category_all), examples.tabLayout.getTabAt(0).getText().toString());
        assertEquals(app.getString(R.string.examples_category_liked), examples.tabLayout.getTabAt(1).getText().toString());
    }

    @Test
    public void momentsListAndPlay() throws Exception {
        // Android creates the manifest's providers when the process starts; Robolectric only on first use.
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        VideoEditorMoments moments = Robolectric.buildActivity(SampleMoments.class, new Intent(app, SampleMoments.class)).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(1, moments.adapter.getItemCount());
        VideoEditorMoments.MomentItem item = moments.adapter.moments.get(0);
        try (AssetFileDescriptor served = app.getContentResolver().openAssetFileDescriptor(Uri.parse(item.videoUri), "r")) {
            assertEquals(app.getAssets().openFd("moments/sample.mp4").getLength(), served.getLength());
        }
        moments.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        VideoView player = moments.adapter.videoView;
        assertEquals(item.videoUri, shadowOf(player).getVideoPath());
        assertSame(item, moments.adapter.getCurrentMoment());
        assertSame(moments.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.moment_video_container), player.getParent());
    }
}
