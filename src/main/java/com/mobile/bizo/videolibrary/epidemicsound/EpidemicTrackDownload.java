/*
 * url/expires pair parsed by PARSER from a JSON object; expires is kept as the raw string and is
 * never interpreted here.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import org.json.JSONException;
import org.json.JSONObject;

public class EpidemicTrackDownload {

    public static final JsonModels.JsonParser<EpidemicTrackDownload> PARSER = new JsonModels.JsonParser<EpidemicTrackDownload>() {
        @Override
        protected EpidemicTrackDownload parse(JSONObject jsonObject) throws JSONException {
            // Both keys are mandatory: if either is missing, parse throws and fromJsonObject
            // returns null, so callers must handle a null download rather than a partly filled
            // one.
            String url = jsonObject.getString(URL_KEY);
            String expires = jsonObject.getString(EXPIRES_KEY);
            return new EpidemicTrackDownload(url, expires);
        }

        @Override
        protected String getTag() {
            return "EpidemicTrackDownload";
        }
    };

    private static final String URL_KEY = "url";

    private static final String EXPIRES_KEY = "expires";

    /**
     * Stored as given, with no check that it is a well-formed URI.
     */
    public final String url;
    public final String expires;

    public EpidemicTrackDownload(String url, String expires) {
        this.url = url;
        this.expires = expires;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("EpidemicTrackDownload{");
        sb.append("url='").append(url).append('\'');
        sb.append(", expires='").append(expires).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
