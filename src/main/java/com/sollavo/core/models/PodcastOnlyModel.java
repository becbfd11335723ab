/*
 * Wraps the on-demand show played last: setJSONObject reads the "playedShow" object into a
 * ShowModel, and equality follows that show's identifier.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The on-demand show played last, kept for the on-demand-only mode.
 * JSON keys: "playedShow" (ShowModel object).
 */
public class PodcastOnlyModel extends Model {
    private static final String PLAYED_SHOW_KEY = "playedShow";

    private ShowModel playedShow;

    public PodcastOnlyModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected String generateIdentifier() {
        // Without a played show the identifier is the empty string, so any two such models are
        // equal.
        return playedShow != null ? playedShow.getIdentifier() : "";
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);

        JSONObject showJson = json.optJSONObject(PLAYED_SHOW_KEY);
        // A missing key or a value that is not an object leaves playedShow null instead of
        // throwing.
        playedShow = showJson != null ? new ShowModel(showJson) : null;
    }

    public ShowModel getPlayedShow() {
        return playedShow;
    }

    public static final Parcelable.Creator<PodcastOnlyModel> CREATOR = new Parcelable.Creator<PodcastOnlyModel>() {
        @Override
        public PodcastOnlyModel createFromParcel(Parcel in) {
            // Rebuilt by parsing the parcelled JSON text again; a parse failure is only logged and
            // leaves playedShow null.
            return new PodcastOnlyModel(in);
        }

        @Override
        public PodcastOnlyModel[] newArray(int size) {
            return new PodcastOnlyModel[size];
        }
    };

    private PodcastOnlyModel(Parcel in) {
        super(in);
    }
}
