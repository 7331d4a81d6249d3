/*
 * Holds image URL strings for one item, one per size key plus a default, parsed from a JSON object
 * by PARSER. Every key is required: if any is missing, parse throws, so fromJsonObject yields null
 * for the whole object rather than a partly filled one. The one-argument constructor fills every
 * size with the same value, for items that have no size variants.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import org.json.JSONException;
import org.json.JSONObject;

public class EpidemicImages {

    public static final JsonModels.JsonParser<EpidemicImages> PARSER = new JsonModels.JsonParser<EpidemicImages>() {
        @Override
        protected EpidemicImages parse(JSONObject jsonObject) throws JSONException {
            // Keys are read in a fixed order, and the first missing one ends parsing before the
            // later ones are checked.
            String defaultImage = jsonObject.getString(DEFAULT_KEY);
            String xsImage = jsonObject.getString(XS_KEY);
            String sImage = jsonObject.getString(S_KEY);
            String mImage = jsonObject.getString(M_KEY);
            String lImage = jsonObject.getString(L_KEY);
            return new EpidemicImages(defaultImage, xsImage, sImage, mImage, lImage);
        }

        @Override
        protected String getTag() {
            return "EpidemicImages";
        }
    };

    private static final String DEFAULT_KEY = "default";

    private static final String XS_KEY = "XS";

    private static final String S_KEY = "S";

    private static final String M_KEY = "M";

    private static final String L_KEY = "L";

    public final String defaultImage;
    public final String xsImage;
    public final String sImage;
    public final String mImage;
    public final String lImage;

    /**
     * Delegates to the full constructor with the same string five times, so each size field reads
     * back exactly the value passed.
     */
    public EpidemicImages(String defImage) {
        this(defImage, defImage, defImage, defImage, defImage);
    }

    public EpidemicImages(String defaultImage, String xsImage, String sImage, String mImage, String lImage) {
        this.defaultImage = defaultImage;
        this.xsImage = xsImage;
        this.sImage = sImage;
        this.mImage = mImage;
        this.lImage = lImage;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("EpidemicImages{");
        sb.append("def='").append(defaultImage).append('\'');
        sb.append(", xs='").append(xsImage).append('\'');
        sb.append(", s='").append(sImage).append('\'');
        sb.append(", m='").append(mImage).append('\'');
        sb.append(", l='").append(lImage).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
