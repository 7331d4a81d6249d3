/*
 * On every broadcast it receives, builds a ContentHelper through the subclass's createHelper and
 * asks it to start a download. A null helper skips the broadcast, and the intent's action is not
 * checked.
 */
package com.mobile.bizo.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Don't forget to add receiver declaration in AndroidManifest.xml
 */
public abstract class AbstractContentBootReceiver extends BroadcastReceiver {
    public abstract ContentHelper createHelper(Context context);
    @Override
    public void onReceive(Context context, Intent intent) {
        ContentHelper contentHelper = this.createHelper(context);
        if(contentHelper != null) {
            contentHelper.startDownload(context);
        }
    }
}
