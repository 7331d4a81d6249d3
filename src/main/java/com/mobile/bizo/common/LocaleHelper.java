package com.mobile.bizo.common;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class LocaleHelper {

    /**
     * Returns like Locale.getDefault() but with lowercase language and country
     */
    public static String getCurrentLanguage() {
        // Locale.US keeps lowercasing independent of the device locale, for example Turkish dotted
        // and dotless i.
        String language = Locale.getDefault().getLanguage().toLowerCase(Locale.US);
        String country = Locale.getDefault().getCountry().toLowerCase(Locale.US);

        // Examples: pl_PL gives "pl", en_US gives "enus", and "en" with no country stays "en".
        if(!language.equals(country)) {
            language += country;
        }

        return language;
    }

    public static String getUserCountryFromTelephony(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // If telephony's SIM card location is available, then use it
            String SimCountry = tm.getSimCountryIso();
            // Only two-letter codes are accepted. Returns null when neither SIM nor network gives
            // one, or on any error.
            if (SimCountry != null && SimCountry.length() == 2) { // SIM country code is available
                return SimCountry.toLowerCase(Locale.US);
            } else if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA phone
                // take NetworkCountryIso
                String networkCountry = tm.getNetworkCountryIso();
                if (networkCountry != null && networkCountry.length() == 2) { // network country code is available
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) {
            Log.e("LocaleHelper", "Failed to get country");
        }

        return null;
    }
}
