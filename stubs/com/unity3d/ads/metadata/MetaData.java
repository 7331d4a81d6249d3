// Stand-in for Unity Ads (not served here): initialising completes; every ad load reports no fill.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Keeps the values it is given; commit has nowhere to send them. */
public class MetaData {
    private final Map<String, Object> values = new HashMap<String, Object>();

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    public void commit() {
    }
}
