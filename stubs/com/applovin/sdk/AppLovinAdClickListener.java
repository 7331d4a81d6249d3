// Stand-in for the AppLovin SDK (not served here): initialising completes; every ad load reports no fill.
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
