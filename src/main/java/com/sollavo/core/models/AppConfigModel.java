/*
 * Parses the app config JSON into the applet id, the full-radio-app flag and a list of
 * StationModel objects. Each object entry of "stations" becomes one StationModel, in array order.
 * The identifier is the whole JSON text.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's config: its applet, whether it is the full radio app, and its stations (the first is
 * the default one).
 * JSON keys: "appletId", "fullRadioApp", "stations" (array of StationModel).
 */
public class AppConfigModel extends Model {
    private static final String APPLET_ID_KEY = "appletId";
    private static final String FULL_RADIO_APP_KEY = "fullRadioApp";
    private static final String STATIONS_KEY = "stations";

    private String appletId;
    private boolean fullSollavoRadioApp;
    private ArrayList<StationModel> stations;

    public AppConfigModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected String generateIdentifier() {
        // With no stored JSON the identifier is "" rather than null.
        return _json != null ? _json.toString() : "";
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);

        appletId = optStringOrNull(json, APPLET_ID_KEY);
        // A missing "fullRadioApp" reads as false.
        fullSollavoRadioApp = json.optBoolean(FULL_RADIO_APP_KEY);
        // The list is rebuilt on each parse, so a second call replaces the stations instead of
        // appending. A missing "stations" array leaves an empty list, not null.
        stations = new ArrayList<>();
        JSONArray stationsArray = json.optJSONArray(STATIONS_KEY);
        if (stationsArray != null) {
            for (int i = 0; i < stationsArray.length(); i++) {
                JSONObject stationJson = stationsArray.optJSONObject(i);
                // Non-object entries are skipped, so list indexes can differ from array indexes;
                // for example, [obj, 5, obj] yields two stations.
                if (stationJson != null) {
                    stations.add(new StationModel(stationJson));
                }
            }
        }
    }

    public String getAppletId() {
        return appletId;
    }

    public boolean isFullSollavoRadioApp() {
        return fullSollavoRadioApp;
    }

    /**
     * This returns the model's own list, so changes made by a caller change the model.
     */
    public ArrayList<StationModel> getStations() {
        return stations;
    }

    public static final Parcelable.Creator<AppConfigModel> CREATOR = new Parcelable.Creator<AppConfigModel>() {
        @Override
        public AppConfigModel createFromParcel(Parcel in) {
            return new AppConfigModel(in);
        }

        @Override
        public AppConfigModel[] newArray(int size) {
            return new AppConfigModel[size];
        }
    };

    private AppConfigModel(Parcel in) {
        super(in);
    }
}
