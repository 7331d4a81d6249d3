/*
 * Checks the users' content grid: its sort order and tabs, clicks on locked and unlocked videos,
 * and the titles and thumbnails after a real download run. open inserts three fixture videos and
 * builds the activity on them. listed maps adapter positions back to content items and skips
 * entries that are not videos. click finds an id's position the same way and performs the grid's
 * item click. webView digs the WebView out of the YouTube player view so the test can call its
 * page bridge and read the URL it loaded.
 */
package com.mobile.bizo.videolibrary;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;

import com.mobile.bizo.fastmotion.FastMotionApp;
import com.mobile.bizo.fastmotion.Host;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The users' content screen lists the database's videos by sort order and tab; a locked one asks for the upgrade,
 *  an unlocked one opens the YouTube player, which loads its id once the page reports ready. */
@RunWith(RobolectricTestRunner.class)
public class UsersContentScreenTest {

    private UsersContentActivity open() throws Exception {
        FastMotionApp app = (FastMotionApp) Host.prepare();
        // Only the dates and the last flags differ. The tests below expect newer to be locked and
        // trick to show only under the trick tab, while its date (Jan 2) lies between the other
        // two.
        app.getContentDbManager().insertVideos(Arrays.asList(
                new VideoInfo("older", "UCa", "Older", "", 9, false, "2026-01-01 10:00:00", false, false, false),
                new VideoInfo("newer", "UCb", "Newer", "", 3, false, "2026-01-03 10:00:00", false, true, false),
                new VideoInfo("trick", "UCc", "Trick", "", 1, false, "2026-01-02 10:00:00", false, false, true)));
        return Robolectric.buildActivity(UsersContentActivity.class, new Intent(app, UsersContentActivity.class)).setup().get();
    }

    /**
     * getUserItemFromAdapterItem gives null for adapter entries that are not content items. Those
     * are left out, so the result holds only video ids in grid order.
     */
    private static List<String> listed(UsersContentActivity screen) {
        List<String> ids = new ArrayList<>();
        ListAdapter adapter = screen.gridView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            UsersContentActivity.ContentItem item = screen.contentAdapter.getUserItemFromAdapterItem(adapter.getItem(i));
            if (item != null) {
                ids.add(item.video.getPath());
            }
        }
        return ids;
    }

    @Test
    public void listsBySortAndTab() throws Exception {
        UsersContentActivity screen = open();
        assertEquals(View.VISIBLE, screen.typeSelectorLayout.getVisibility());
        // Under the default sort, older (Jan 1) comes before newer (Jan 3), and trick is not on
        // this tab.
        assertEquals(Arrays.asList("older", "newer"), listed(screen));
        // Sort entry 1 reverses the order. The spinner reports a selection through a posted
        // callback, so the looper must idle before the list is read again.
        screen.sortSpinner.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("newer", "older"), listed(screen));
        screen.trickButton.performClick();
        // The trick tab shows the trick video alone.
        assertEquals(Arrays.asList("trick"), listed(screen));
    }

    @Test
    public void lockedAsksUpgradeUnlockedPlays() throws Exception {
        UsersContentActivity screen = open();
        assertEquals(1, screen.adManagers.size());
        click(screen, "newer");
        // The only ad manager has no ad ready, so the dialog for a locked item must not carry the
        // rewarded-ad message checked below.
        assertFalse(screen.adManagers.get(0).isAdReady());
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(upgrade.isShowing());
        assertFalse(shadowOf(upgrade).getMessage().toString().contains(screen.getString(R.string.reward_dialog_message)));

        click(screen, "older");
        // Robolectric only records started activities, so the test builds the player itself from
        // the recorded intent.
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(YoutubePlayerActivity.class.getName(), play.getComponent().getClassName());
        YoutubePlayerActivity player = Robolectric.buildActivity(YoutubePlayerActivity.class, play).setup().get();
        WebView web = webView(player.playerView);
        player.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // The player view registers this bridge object under the name YouTubePlayerBridge, and the
        // test calls it as the page would.
        YouTubePlayerBridge page = (YouTubePlayerBridge) shadowOf(web).getJavascriptInterface("YouTubePlayerBridge");
        // The page reports the IFrame API first and the player as ready second. Only after both
        // does the player load the video id, seen as a JavaScript call in the last loaded URL.
        page.sendYouTubeIFrameAPIReady();
        page.sendReady();
        ShadowLooper.idleMainLooper();
        // The URL is also the failure message, so a mismatch shows what was loaded.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("loadVideo('older'"));
    }

    @Test
    public void showsEachFilmsTitleAndThumbnail() throws Exception {
        // Unlike open, this test fills the database by running the download work itself, with its
        // two films.
        FastMotionApp app = (FastMotionApp) Host.prepare();
        Host.startWorkManager();
        new UsersContentHelper().startDownload(app);
        Host.runWork(Host.enqueuedWork("UsersContentHelper", null));
        UsersContentActivity screen = Robolectric.buildActivity(UsersContentActivity.class, new Intent(app, UsersContentActivity.class)).setup().get();
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < screen.gridView.getChildCount(); i++) {
            // Only children tagged with a ViewHolder are film cells; other grid children are
            // skipped.
            if (screen.gridView.getChildAt(i).getTag() instanceof UsersContentActivity.ContentAdapter.ViewHolder) {
                cells.add(screen.gridView.getChildAt(i));
            }
        }
        // Picasso hands its loaded thumbnails over in a batch 200 ms later: time passes as on a device.
        EditFlow.waitFor(() -> {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            // Each round advances the main looper clock by 50 ms. The wait ends once every cell
            // shows a bitmap, or after 5000 ms.
            return cells.stream().allMatch(c -> ((UsersContentActivity.ContentAdapter.ViewHolder) c.getTag()).thumb.getDrawable() instanceof BitmapDrawable);
        }, 5000);
        List<String> titles = new ArrayList<>();
        for (View cell : cells) {
            UsersContentActivity.ContentAdapter.ViewHolder holder = (UsersContentActivity.ContentAdapter.ViewHolder) cell.getTag();
            // The title must be at least one line tall and end inside its cell, so it is not
            // clipped to nothing.
            assertTrue(holder.titleView.getHeight() >= holder.titleView.getLineHeight() && holder.titleView.getBottom() <= cell.getHeight());
            assertTrue(holder.thumb.getDrawable() instanceof BitmapDrawable);
            titles.add(holder.titleView.getText().toString());
        }
        // Titles are read in cell order, so this also fixes the order of the downloaded films.
        assertEquals(Arrays.asList("Morning traffic in fast motion", "Clouds & sunset"), titles);
    }

    private static void click(UsersContentActivity screen, String id) {
        // The ids are gathered up front only for the failure message.
        List<String> ids = listed(screen);
        ListAdapter adapter = screen.gridView.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            UsersContentActivity.ContentItem item = screen.contentAdapter.getUserItemFromAdapterItem(adapter.getItem(i));
            if (item != null && item.video.getPath().equals(id)) {
                // A null view is passed and the position doubles as the row id; the idle lets the
                // click's dialog or activity start settle.
                screen.gridView.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(id + " not in " + ids);
    }

    /**
     * Searches depth first and returns the first WebView found, or null when the tree has none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
