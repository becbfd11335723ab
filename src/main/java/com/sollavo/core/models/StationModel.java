/*
 * Holds one station read from a JSON object, with setJSONObject filling the four fields and the
 * station id serving as the model's identifier. Parcel recreation goes through CREATOR to the
 * private constructor, which hands the Parcel to Model.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One station of the app's config.
 * JSON keys: "id", "name", "logo" (URL), "strapline".
 */
public class StationModel extends Model {
    private static final String ID_KEY = "id";
    private static final String NAME_KEY = "name";
    private static final String LOGO_KEY = "logo";
    private static final String STRAPLINE_KEY = "strapline";

    private String id;
    private String name;
    private String logo;
    private String strapline;

    public StationModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected String generateIdentifier() {
        // The identifier is the station id alone, so two stations with the same id share an
        // identifier.
        return id;
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        // The superclass handles the object first, then the station fields are read from the same
        // JSON.
        super.setJSONObject(json);

        id = optStringOrNull(json, ID_KEY);
        // JSONObject.optString gives an empty string for a missing key, so a missing name or
        // strapline reads as "" and not as null.
        name = json.optString(NAME_KEY);
        logo = optStringOrNull(json, LOGO_KEY);
        strapline = json.optString(STRAPLINE_KEY);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getStrapline() {
        return strapline;
    }

    /**
     * Android uses CREATOR to rebuild a StationModel from a Parcel, through the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<StationModel> CREATOR = new Parcelable.Creator<StationModel>() {
        @Override
        public StationModel createFromParcel(Parcel in) {
            return new StationModel(in);
        }

        @Override
        public StationModel[] newArray(int size) {
            return new StationModel[size];
        }
    };

    private StationModel(Parcel in) {
        super(in);
    }
}
