/*
 * Holds an access token together with its absolute expiry time in epoch milliseconds. A token is
 * built either from a server JSON reply through PARSER or from SharedPreferences through load.
 * save and load use the same two keys joined to a caller-given prefix, and remove2 deletes that
 * pair. In storage the expiresIn key holds the absolute expiry, not the relative lifetime it holds
 * in the JSON.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthToken {

    private static final String EXPIRES_IN_KEY = "expiresIn";

    private static final String ACCESS_TOKEN_KEY = "accessToken";

    public static final JsonModels.JsonParser<AuthToken> PARSER = new JsonModels.JsonParser<AuthToken>() {
        @Override
        protected String getTag() {
            return "EpidemicAuthToken";
        }

        @Override
        protected AuthToken parse(JSONObject json) throws JSONException {
            String accessToken = json.getString(ACCESS_TOKEN_KEY);
            long now = System.currentTimeMillis();
            // expiresIn is added to the current time as given, in the same units as
            // currentTimeMillis. When it is absent the token lasts one hour; e.g. now 1,000,000
            // gives 4,600,000.
            long expirationMillis = now + json.optLong(EXPIRES_IN_KEY, ONE_HOUR_MILLIS);
            return new AuthToken(accessToken, expirationMillis);
        }
    };

    private final static long ONE_HOUR_MILLIS = TimeUnit.HOURS.toMillis(1);

    public final String accessToken;

    public final Long expirationMillis;

    public AuthToken(String accessToken, Long expirationMillis) {
        this.accessToken = accessToken;
        this.expirationMillis = expirationMillis;
    }

    public static AuthToken load(SharedPreferences prefs, String prefix) {
        String accessToken = prefs.getString(prefix + ACCESS_TOKEN_KEY, "");
        Long expirationMillis = prefs.getLong(prefix + EXPIRES_IN_KEY, -1);
        // A missing key yields "" or -1, so if either half is missing the stored token counts as
        // absent.
        if (TextUtils.isEmpty(accessToken) || expirationMillis < 0) {
            return null;
        }
        return new AuthToken(accessToken, expirationMillis);
    }

    public static void remove2(SharedPreferences prefs, String prefix) {
        prefs.edit()
                .remove(prefix + ACCESS_TOKEN_KEY)
                .remove(prefix + EXPIRES_IN_KEY)
                .commit();
    }

    public boolean isExpired() {
        // A null expiry never counts as expired.
        return expirationMillis != null && expirationMillis < System.currentTimeMillis();
    }

    public void save(SharedPreferences prefs, String prefix) {
        prefs.edit()
                .putString(prefix + ACCESS_TOKEN_KEY, accessToken)
                .putLong(prefix + EXPIRES_IN_KEY, expirationMillis)
                .commit();
    }

    @Override
    public String toString() {
        return "EpidemicAuthToken{" +
                "accessToken='" + accessToken + '\'' +
                ", expirationMillis=" + expirationMillis +
                '}';
    }
}
