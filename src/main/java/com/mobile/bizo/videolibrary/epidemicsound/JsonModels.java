/*
 * Base for the JSON model parsers: subclasses supply parse and a log tag, and the public methods
 * wrap parsing so a JSONException turns into a null result instead of propagating.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import com.mobile.bizo.common.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonModels {

    public static abstract class JsonParser<T> {

        /**
         * The only method that logs; the other entry points route each object through here.
         */
        public T fromJsonObject(JSONObject jsonObject) {
            try {
                return parse(jsonObject);
            } catch (JSONException e) {
                Log.e(getTag(), "fromJson exception", e);
                return null;
            }
        }

        /**
         * Failure works at two levels: an element that is not an object gives null for the whole
         * list, while an object that parse rejects becomes a null element. For example, a valid
         * object followed by the number 5 gives null, but a valid object followed by {} under a
         * parser needing keys gives [item, null].
         */
        public List<T> fromJsonArray(JSONArray jsonArray) {
            List<T> result = new ArrayList<>();
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    result.add(fromJsonObject(object));
                }
            } catch (JSONException e) {
                return null;
            }
            return result;
        }

        public List<T> fromJsonArrayString(String json) {
            List<T> result = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    result.add(fromJsonObject(object));
                }
            } catch (JSONException e) {
                return null;
            }
            return result;
        }

        /**
         * Text that is not valid JSON returns null without logging; only failures inside parse are
         * logged.
         */
        public T fromJsonString(String json) {
            try {
                return fromJsonObject(new JSONObject(json));
            } catch (JSONException e) {
                return null;
            }
        }

        protected abstract T parse(JSONObject jsonObject) throws JSONException;

        protected abstract String getTag();
    }
}
