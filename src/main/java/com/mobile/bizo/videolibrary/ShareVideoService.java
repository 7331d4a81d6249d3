/*
 * Bound service that speaks a Messenger protocol. A client sends MSG_SHARE_REQUEST with its
 * package name and a request id in the data bundle and a replyTo messenger. It gets back
 * MSG_SHARE_REPLY with the cached video URI for that package, the URI's file path and the same id.
 * After a lookup the cached entry is cleared.
 */
package com.mobile.bizo.videolibrary;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.mobile.bizo.common.FileHelper;
import com.mobile.bizo.common.Log;

/**
 * Answers share requests from other applications with the cached video URI
 * stored for the requesting package.
 */
public class ShareVideoService extends Service {
    public static final int MSG_SHARE_REQUEST = 1;
    public static final int MSG_SHARE_REPLY = 2;

    public static final String EXTRA_ID = "id"; // Integer
    public static final String EXTRA_DST_PACKAGE = "dstPackage"; // String
    public static final String EXTRA_VIDEO_URI = "videoUri"; // Parcelable
    public static final String EXTRA_VIDEO_PATH = "videoPath"; // String

    /**
     * The Handler is created with the service on the main thread, so requests are handled there
     * one at a time.
     */
    final Messenger messenger = new Messenger(new IncomingHandler());

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    class IncomingHandler extends Handler { // Handler of incoming messages from clients.
        @Override
        public void handleMessage(Message msg) {
            if(msg.what != MSG_SHARE_REQUEST) {
                super.handleMessage(msg);
                return;
            }

            String dstPackage = null;
            // Stays -1 only without a data bundle; Bundle.getInt returns 0 for an absent key.
            int id = -1;
            if(msg.getData() != null) {
                dstPackage = msg.getData().getString(EXTRA_DST_PACKAGE);
                id = msg.getData().getInt(EXTRA_ID);
            }

            Messenger reply = msg.replyTo;
            // Checked before the lookup, so a request without replyTo leaves the cache entry in
            // place.
            if(reply == null) {
                return;
            }

            Uri uri = null;
            // Without a package, a reply is still sent with a null URI and path.
            if(dstPackage != null) {
                uri = AppVideoCache.getUri(getApplicationContext(), dstPackage);
                // Remove URI once it was shared
                AppVideoCache.clear(getApplicationContext(), dstPackage);
            }

            Message replyMsg = Message.obtain(null, MSG_SHARE_REPLY);
            Bundle replyData = new Bundle();
            replyData.putParcelable(EXTRA_VIDEO_URI, uri);
            replyData.putString(EXTRA_VIDEO_PATH, (uri != null) ? FileHelper.getPathFromUri(getApplicationContext(), uri) : null);
            // The id is echoed back so the client can match the reply to its request.
            replyData.putInt(EXTRA_ID, id);
            replyMsg.setData(replyData);

            try {
                reply.send(replyMsg);
            } catch (RemoteException e) {
                // A failed send, such as to a client that has gone, is only logged.
                Log.e("ShareVideoService", "send reply exception", e);
            }
        }
    }
}
