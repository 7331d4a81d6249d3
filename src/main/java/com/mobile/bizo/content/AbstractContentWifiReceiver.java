/*
 * Starts a content download when a Wi-Fi network state broadcast reports a connected network,
 * using the helper that the subclass builds in createHelper. Broadcasts without a connected state
 * and a null helper are ignored.
 */
package com.mobile.bizo.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Don't forget to add receiver declaration in AndroidManifest.xml
 */
public abstract class AbstractContentWifiReceiver extends BroadcastReceiver {
    public abstract ContentHelper createHelper(Context context);
    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without EXTRA_NETWORK_INFO give null here and are skipped.
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if(info != null && info.isConnected()) {
            ContentHelper contentHelper = this.createHelper(context);
            if(contentHelper != null) {
                contentHelper.startDownload(context);
            }
        }
    }
}
