/*
 * Parses a response holding a moods array and a links object into a list of EpidemicMood and one
 * EpidemicLinks, handing each part to that type's PARSER. The moods list is copied into a new
 * ArrayList, so the result owns a list separate from the one fromJsonArray built.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpidemicMoodsResult {

    public static final JsonModels.JsonParser<EpidemicMoodsResult> PARSER = new JsonModels.JsonParser<EpidemicMoodsResult>() {
        @Override
        protected EpidemicMoodsResult parse(JSONObject jsonObject) throws JSONException {
            // getJSONArray and getJSONObject throw if the key is absent or has the wrong type,
            // which makes the outer fromJsonObject return null for the whole result; failures
            // inside single elements only leave nulls inside moods.
            JSONArray moodsArray = jsonObject.getJSONArray(MOODS_KEY);
            List<EpidemicMood> moods = new ArrayList<>(EpidemicMood.PARSER.fromJsonArray(moodsArray));

            JSONObject linksObject = jsonObject.getJSONObject(LINKS_KEY);
            EpidemicLinks links = EpidemicLinks.PARSER.fromJsonObject(linksObject);

            return new EpidemicMoodsResult(moods, links);
        }

        @Override
        protected String getTag() {
            return "EpidemicMoodsResult";
        }
    };

    private static final String MOODS_KEY = "moods";

    private static final String LINKS_KEY = "links";

    public final List<EpidemicMood> moods;
    public final EpidemicLinks links;

    public EpidemicMoodsResult(List<EpidemicMood> moods, EpidemicLinks links) {
        this.moods = moods;
        this.links = links;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("EpidemicMoodsResult{");
        sb.append("moods=").append(moods);
        sb.append(", links=").append(links);
        sb.append('}');
        return sb.toString();
    }
}
