/*
 * Immutable id/name pair read from a JSON object through the shared PARSER. Both keys are
 * required, so if either is missing, parse throws and JsonParser.fromJsonObject returns null
 * instead of a genre.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import org.json.JSONException;
import org.json.JSONObject;

public class EpidemicGenre {

    /**
     * getTag names the log entries that fromJsonObject writes when parsing fails; the same
     * instance handles single objects and arrays.
     */
    public static final JsonModels.JsonParser<EpidemicGenre> PARSER = new JsonModels.JsonParser<EpidemicGenre>() {
        @Override
        protected EpidemicGenre parse(JSONObject jsonObject) throws JSONException {
            String id = jsonObject.getString(ID_KEY);
            String name = jsonObject.getString(NAME_KEY);
            return new EpidemicGenre(id, name);
        }

        @Override
        protected String getTag() {
            return "EpidemicGenre";
        }
    };

    private static final String ID_KEY = "id";

    private static final String NAME_KEY = "name";

    public final String id;
    public final String name;

    public EpidemicGenre(String id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("EpidemicGenre{");
        sb.append("id='").append(id).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
