package com.mobile.bizo.videolibrary;

import androidx.work.ListenableWorker;
import androidx.work.impl.model.WorkSpec;

import com.mobile.bizo.fastmotion.FastMotionApp;
import com.mobile.bizo.fastmotion.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The users' content work (UsersContentDownloadingService) stores the stand-in's films in the app's VideoDatabase; on a later
 *  run it sends the like the user gave a film, which the server stores and counts in the films it returns. */
@RunWith(RobolectricTestRunner.class)
public class UsersContentLikeTest {

    @Test
    public void likeIsStoredAndReturned() throws Exception {
        FastMotionApp app = (FastMotionApp) Host.prepare();
        Host.startWorkManager();
        UsersContentHelper helper = new UsersContentHelper();
        helper.startDownload(app);
        WorkSpec work = Host.enqueuedWork("UsersContentHelper", null);
        assertEquals(ListenableWorker.Result.success(), Host.runWork(work));
        VideoDatabase db = app.getContentDbManager();
        assertEquals(12, likes(db, "aqz-KE-bpKQ"));

        db.setLiked("aqz-KE-bpKQ", true);
        helper.saveLastDownloadTime(app, 0);           // the next download is due
        db.setLastUpdate("2000-01-01 00:00:00");       // and asks for all films again
        assertEquals(ListenableWorker.Result.success(), Host.runWork(Host.enqueuedWork("UsersContentHelper", work)));
        assertEquals(Integer.valueOf(1), StubServer.likes.get("aqz-KE-bpKQ"));
        assertTrue(db.isLikeSended("aqz-KE-bpKQ"));
        assertEquals(13, likes(db, "aqz-KE-bpKQ"));
    }

    private static int likes(VideoDatabase db, String id) {
        for (VideoInfo video : db.getVisibleVideos(false, false)) {
            if (video.getPath().equals(id)) {
                return video.getLikesCount();
            }
        }
        return -1;
    }
}
