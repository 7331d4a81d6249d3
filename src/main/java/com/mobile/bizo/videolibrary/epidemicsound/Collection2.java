/*
 * Describes one collection of tracks parsed from server JSON: its id, display name, the parsed
 * track list and an available-track count. Identity rests on id alone, because equals and hashCode
 * ignore the other fields. So two objects with the same id count as one in sets and maps, which is
 * how EpidemicServerManager.listAllCollections drops repeats when merging pages.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Collection2 {

    private static final String ID_KEY = "id";

    private static final String NAME_KEY = "name";

    private static final String TRACKS_KEY = "tracks";

    private static final String AVAILABLE_TRACKS_KEY = "availableTracks";

    public static final JsonModels.JsonParser<Collection2> PARSER = new JsonModels.JsonParser<Collection2>() {
        @Override
        protected String getTag() {
            return "EpidemicCollection";
        }

        @Override
        protected Collection2 parse(JSONObject json) throws JSONException {
            // All four keys are required; a missing or mistyped one makes getString, getJSONArray
            // or getInt throw JSONException out of parse.
            String id = json.getString(ID_KEY);
            String name = json.getString(NAME_KEY);
            JSONArray tracksJson = json.getJSONArray(TRACKS_KEY);
            // The parsed tracks are copied into a new ArrayList that this object keeps.
            List<EpidemicTrack> tracks = new ArrayList<>(EpidemicTrack.PARSER.fromJsonArray(tracksJson));
            int availableTracks = json.getInt(AVAILABLE_TRACKS_KEY);
            return new Collection2(id, name, tracks, availableTracks);
        }
    };

    public final String id;

    public final String name;

    public final List<EpidemicTrack> tracks;

    public final int availableTracks;

    public Collection2(String id, String name, List<EpidemicTrack> tracks, int availableTracks) {
        this.id = id;
        this.name = name;
        this.tracks = tracks;
        this.availableTracks = availableTracks;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Collection2)) return false;
        Collection2 that = (Collection2) o;
        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        // Hashes id only, matching equals, so equal collections land in the same bucket of the
        // LinkedHashSet used when paging.
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return "EpidemicCollection{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", tracks=" + tracks +
                ", availableTracks=" + availableTracks +
                '}';
    }
}
