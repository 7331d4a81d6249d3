/*
 * Reads an item's display price and its price in micros from the billing service's JSON; optString
 * and optLong give an empty string or 0 when a field is missing.
 */
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of an item as the billing service lists it.
 */
public class SkuDetails {
    private final String mPrice;
    private final long mPriceAmountMicros;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mPrice = o.optString("price");
        mPriceAmountMicros = o.optLong("price_amount_micros");
    }

    public String getPrice() {
        return mPrice;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }
}
