/*
 * url/expires pair parsed by PARSER; EpidemicTrack.prepareSource reads url from it to build an HLS
 * media source and leaves expires unused.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import org.json.JSONException;
import org.json.JSONObject;

public class EpidemicTrackPreview {

    public static final JsonModels.JsonParser<EpidemicTrackPreview> PARSER = new JsonModels.JsonParser<EpidemicTrackPreview>() {
        @Override
        protected EpidemicTrackPreview parse(JSONObject jsonObject) throws JSONException {
            // Both keys are required; a missing one throws, and fromJsonObject logs under the tag
            // and returns null instead of a preview.
            String url = jsonObject.getString(URL_KEY);
            String expires = jsonObject.getString(EXPIRES_KEY);
            return new EpidemicTrackPreview(url, expires);
        }

        @Override
        protected String getTag() {
            return "EpidemicTrackPreview";
        }
    };

    private static final String URL_KEY = "url";

    private static final String EXPIRES_KEY = "expires";

    /**
     * Passed to Uri.parse as an HLS playlist address when a track is prepared.
     */
    public final String url;
    public final String expires;

    public EpidemicTrackPreview(String url, String expires) {
        this.url = url;
        this.expires = expires;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("EpidemicTrackPreview{");
        sb.append("url='").append(url).append('\'');
        sb.append(", expires='").append(expires).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
