/*
 * Holds a next/prev pair of strings parsed by PARSER from the links object nested in result
 * payloads, as read by EpidemicMoodsResult and EpidemicTracksResult.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import org.json.JSONException;
import org.json.JSONObject;

public class EpidemicLinks {

    public static final JsonModels.JsonParser<EpidemicLinks> PARSER = new JsonModels.JsonParser<EpidemicLinks>() {
        @Override
        protected EpidemicLinks parse(JSONObject jsonObject) throws JSONException {
            // getString requires both keys; if either is absent, the exception reaches
            // JsonParser.fromJsonObject, which logs under the tag and returns null, so callers get
            // a null links value rather than an error.
            String next = jsonObject.getString(NEXT_KEY);
            String prev = jsonObject.getString(PREV_KEY);
            return new EpidemicLinks(next, prev);
        }

        @Override
        protected String getTag() {
            return "EpidemicLinks";
        }
    };

    private static final String NEXT_KEY = "next";

    private static final String PREV_KEY = "prev";

    public final String next;
    public final String prev;

    public EpidemicLinks(String next, String prev) {
        this.next = next;
        this.prev = prev;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("EpidemicLinks{");
        sb.append("next='").append(next).append('\'');
        sb.append(", prev='").append(prev).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
