/*
 * Wraps the message field of a status reply; isOk counts the reply as success when that message
 * matches the fixed OK value, ignoring case.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import org.json.JSONException;
import org.json.JSONObject;

public class EpidemicResponse {

    public static final JsonModels.JsonParser<EpidemicResponse> PARSER = new JsonModels.JsonParser<EpidemicResponse>() {
        @Override
        protected EpidemicResponse parse(JSONObject jsonObject) throws JSONException {
            // A reply without a message key makes parse throw, so fromJsonObject returns null
            // instead of a failed response object.
            String message = jsonObject.getString(MESSAGE_KEY);
            return new EpidemicResponse(message);
        }

        @Override
        protected String getTag() {
            return "EpidemicResponse";
        }
    };

    private static final String MESSAGE_KEY = "message";

    private static final String OK_VALUE = "Ok";

    public final String message;

    public EpidemicResponse(String message) {
        this.message = message;
    }

    /**
     * For example, a message of "OK" or "ok" gives true, while a null message gives false because
     * equalsIgnoreCase returns false for null.
     */
    public boolean isOk() {
        return OK_VALUE.equalsIgnoreCase(message);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("EpidemicResponse{");
        sb.append("message='").append(message).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
