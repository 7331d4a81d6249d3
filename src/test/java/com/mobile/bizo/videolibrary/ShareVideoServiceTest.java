/*
 * Checks that ShareVideoService hands a saved video to a sister app, and does so only once. The
 * test writes a video with its thumbnail where the editor saves them and opens it in the player.
 * It then picks the first sister app and accepts the offer to get it, after which the service
 * answers that package. The service is bound in-process, and requests go through a Messenger whose
 * replies arrive on the main looper and land in the reply field. The first request returns the
 * video's file URI, its path and the echoed id; a second request gets no URI.
 */
package com.mobile.bizo.videolibrary;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.mobile.bizo.fastmotion.FastMotionVideoPlayer;
import com.mobile.bizo.fastmotion.Host;
import com.mobile.bizo.fastmotion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A sister app the user picked in the player, installed later, asks this app's ShareVideoService for the video (as VideoShareObtainer does). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class ShareVideoServiceTest {

    /**
     * The latest reply. It is cleared before each request and written by the replyTo handler on
     * the main looper.
     */
    private Message reply;

    private Bundle ask(Messenger service, String dstPackage, int id) throws Exception {
        Message request = Message.obtain(null, ShareVideoService.MSG_SHARE_REQUEST);
        Bundle data = new Bundle();
        data.putString(ShareVideoService.EXTRA_DST_PACKAGE, dstPackage);
        data.putInt(ShareVideoService.EXTRA_ID, id);
        request.setData(data);
        // Replies are handled on the main looper, so idleMainLooper below delivers them on the
        // test thread.
        request.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copies the message, because the looper recycles the handled one once
                // handleMessage returns.
                reply = Message.obtain(msg);
            }
        });
        // Cleared first, so a missing reply fails with a NullPointerException instead of reading
        // the previous answer.
        reply = null;
        service.send(request);
        ShadowLooper.idleMainLooper();
        assertEquals(ShareVideoService.MSG_SHARE_REPLY, reply.what);
        return reply.getData();
    }

    @Test
    public void answersRequestForCachedVideoWithItsUri() throws Exception {
        Application app = Host.prepare();
        // A fresh editor timestamp names the files, so the video and thumbnail sit where a save
        // would put them.
        SavedVideo saved = new SavedVideo(app, EditorTask.generateTimestamp());
        ActivityController<FastMotionVideoPlayer> player = saved.openInPlayer(app);
        // the first sister app's button; the app is missing, so the player offers to get it
        player.get().controllerView.findViewById(R.id.player_app0).performClick();
        // Accepts the offer to get the missing sister app.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String sister = PlayerControllerView.PlayerApp.SLOW_MOTION.packageName;

        Intent bind = new Intent().setComponent(new ComponentName(app, ShareVideoService.class));
        // The service is created and its binder wrapped in a Messenger, as a client binding to it
        // would do.
        Messenger service = new Messenger(Robolectric.buildService(ShareVideoService.class, bind).create().get().onBind(bind));
        Bundle answer = ask(service, sister, 5);
        assertEquals(Uri.fromFile(saved.video), answer.getParcelable(ShareVideoService.EXTRA_VIDEO_URI));
        assertEquals(saved.video.getPath(), answer.getString(ShareVideoService.EXTRA_VIDEO_PATH));
        // The id is echoed back so a requester can match the reply to its request.
        assertEquals(5, answer.getInt(ShareVideoService.EXTRA_ID));
        // handed over once
        assertNull(ask(service, sister, 6).getParcelable(ShareVideoService.EXTRA_VIDEO_URI));
        // Runs the player through the rest of its lifecycle so it is released before the test
        // ends.
        player.pause().stop().destroy();
    }
}
