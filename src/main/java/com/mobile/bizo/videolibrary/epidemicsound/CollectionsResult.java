/*
 * Wraps one page of the collection listing: the collections parsed through Collection2.PARSER plus
 * the page's links object parsed through EpidemicLinks.PARSER.
 * EpidemicServerManager.getCollections builds it from a response body, and listAllCollections
 * merges the collections of successive pages.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionsResult {

    private static final String COLLECTIONS_KEY = "collections";

    private static final String LINKS_KEY = "links";

    public static final JsonModels.JsonParser<CollectionsResult> PARSER = new JsonModels.JsonParser<CollectionsResult>() {
        @Override
        protected String getTag() {
            return "EpidemicCollectionsResult";
        }

        @Override
        protected CollectionsResult parse(JSONObject json) throws JSONException {
            // Both the collections array and the links object are required; if either is missing,
            // parse throws JSONException.
            JSONArray collectionsJson = json.getJSONArray(COLLECTIONS_KEY);
            // The list is copied, so the result owns its own ArrayList.
            List<Collection2> collections = new ArrayList<>(Collection2.PARSER.fromJsonArray(collectionsJson));
            JSONObject linksJson = json.getJSONObject(LINKS_KEY);
            EpidemicLinks links = EpidemicLinks.PARSER.fromJsonObject(linksJson);
            return new CollectionsResult(collections, links);
        }
    };

    public final List<Collection2> collections;

    public final EpidemicLinks links;

    public CollectionsResult(List<Collection2> collections, EpidemicLinks links) {
        this.collections = collections;
        this.links = links;
    }

    @Override
    public String toString() {
        return "EpidemicCollectionsResult{" +
                "collections=" + collections +
                ", links=" + links +
                '}';
    }
}
