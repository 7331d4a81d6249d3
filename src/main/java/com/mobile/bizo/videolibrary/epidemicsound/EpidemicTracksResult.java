/*
 * Parses a response with a tracks array and a links object into a list of EpidemicTrack and one
 * EpidemicLinks, each through that type's PARSER. The list is copied into a new ArrayList owned by
 * the result.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpidemicTracksResult {

    public static final JsonModels.JsonParser<EpidemicTracksResult> PARSER = new JsonModels.JsonParser<EpidemicTracksResult>() {
        @Override
        protected EpidemicTracksResult parse(JSONObject jsonObject) throws JSONException {
            // A track that fails to parse is caught inside fromJsonObject and leaves null at its
            // index, while a missing tracks or links key throws out of parse and makes the whole
            // result null.
            JSONArray tracksArray = jsonObject.getJSONArray(TRACKS_KEY);
            List<EpidemicTrack> tracks = new ArrayList<>(EpidemicTrack.PARSER.fromJsonArray(tracksArray));

            JSONObject linksObject = jsonObject.getJSONObject(LINKS_KEY);
            EpidemicLinks links = EpidemicLinks.PARSER.fromJsonObject(linksObject);

            return new EpidemicTracksResult(tracks, links);
        }

        @Override
        protected String getTag() {
            return "EpidemicTracksResult";
        }
    };

    private static final String TRACKS_KEY = "tracks";

    private static final String LINKS_KEY = "links";

    /**
     * May hold null entries for tracks that failed to parse.
     */
    public final List<EpidemicTrack> tracks;
    public final EpidemicLinks links;

    public EpidemicTracksResult(List<EpidemicTrack> tracks, EpidemicLinks links) {
        this.tracks = tracks;
        this.links = links;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("EpidemicTracksResult{");
        sb.append("tracks=").append(tracks);
        sb.append(", links=").append(links);
        sb.append('}');
        return sb.toString();
    }
}
