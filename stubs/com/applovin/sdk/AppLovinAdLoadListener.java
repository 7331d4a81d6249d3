// Stand-in for the AppLovin SDK (not served here): initialising completes; every ad load reports no fill.
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
