/*
 * Asks every PlayerApp package's ShareVideoService for a shared video by binding to each one on
 * construction. Once connected, it sends message 1 carrying this package name and a request id,
 * with replyMessenger as replyTo. Reply 2 carries either a Uri or a file path plus the id. Only
 * the first non-null Uri is kept and passed to the listener. Each reply unbinds its own
 * connection, and release unbinds the rest and drops the context and listener.
 */
package com.mobile.bizo.videolibrary;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.mobile.bizo.common.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class VideoShareObtainer {
    protected Context context;
    protected OnVideoObtainedListener listener;
    protected Uri videoUri;
    /**
     * This counter is incremented for every bind attempt, so request ids are unique within one
     * instance and start at 0.
     */
    protected int nextRequestId;
    /**
     * Only successful binds are stored here. An entry leaves the map on its reply or on release.
     */
    protected Map<Integer, ServiceConnection> pendingConnections = new HashMap<Integer, ServiceConnection>();
    /**
     * The no-argument Handler uses the constructing thread's Looper, so this object must be
     * created on a thread that has one.
     */
    protected Messenger replyMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 2 is the reply carrying the shared video
            if (msg.what == 2) {
                Uri uri = null;
                int msgId = -1;
                if (msg.getData() != null) {
                    uri = (Uri) msg.getData().getParcelable("videoUri");
                    if (uri == null) {
                        String path = msg.getData().getString("videoPath");
                        if (!TextUtils.isEmpty(path)) {
                            uri = Uri.fromFile(new File(path));
                        }
                    }
                    // When the message has no data, msgId stays -1. remove(-1) then returns null,
                    // which unbindService ignores.
                    msgId = msg.getData().getInt("id");
                }

                // Later replies from other apps are ignored once a Uri is set, even after release.
                if (videoUri == null && uri != null) {
                    videoUri = uri;
                    if (listener != null) {
                        listener.onVideoReceived(VideoShareObtainer.this, videoUri);
                    }
                }

                // Removing the entry first keeps release from unbinding this connection a second
                // time.
                ServiceConnection connection = pendingConnections.remove(msgId);
                unbindService(connection);
            } else {
                super.handleMessage(msg);
            }
        }
    });

    public VideoShareObtainer(Context context, OnVideoObtainedListener listener) {
        this.context = context;
        this.listener = listener;
        for (PlayerControllerView.PlayerApp app : PlayerControllerView.PlayerApp.values()) {
            bindShareService(app.packageName);
        }
    }

    protected void bindShareService(String packageName) {
        if (context != null) {
            final Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, "com.mobile.bizo.videolibrary.ShareVideoService"));
            // The id is taken before the increment and captured by the connection, so the request
            // sent later carries the same key the connection is stored under.
            final int requestId = nextRequestId++;
            ServiceConnection connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    if (context != null) {
                        // The request carries the id the connection was stored under when it
                        // was bound, so each connection has its own id.
                        final Messenger messenger = new Messenger(service);
                        // 1 requests the shared video
                        Message msg = Message.obtain(null, 1);
                        Bundle bundle = new Bundle();
                        bundle.putString("dstPackage", context.getPackageName());
                        bundle.putInt("id", requestId);
                        msg.setData(bundle);
                        msg.replyTo = replyMessenger;
                        try {
                            messenger.send(msg);
                        } catch (RemoteException e) {
                            Log.e("ShareVideoFirstLaunchObtainer", "get video exception ", e);
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                }
            };
            try {
                // A connection is unbound even when bindService returns false, and in that case it
                // is never stored.
                if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                    unbindService(connection);
                } else {
                    pendingConnections.put(requestId, connection);
                }
            } catch (SecurityException e) {
                // A SecurityException is logged, and the connection is not stored.
                Log.e("ShareVideoFirstLaunchObtainer", "bind exception", e);
            }
        }
    }

    public Uri getVideoUri() {
        return videoUri;
    }

    public void release() {
        for (ServiceConnection connection : pendingConnections.values()) {
            unbindService(connection);
        }
        pendingConnections.clear();
        listener = null;
        // Once context is null, later connection callbacks send nothing, and unbindService does
        // nothing.
        context = null;
    }


    protected void unbindService(ServiceConnection connection) {
        if (context != null && connection != null) {
            context.unbindService(connection);
        }
    }

    public interface OnVideoObtainedListener {
        void onVideoReceived(VideoShareObtainer videoShareObtainer, Uri videoUri);
    }
}
