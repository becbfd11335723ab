/*
 * Parses a station show from JSON into typed fields: text, stream URL, the live, endless and
 * premium flags, start and end times, and an optional nested GetInTouchModel. Both constructors
 * run setJSONObject, which sets every field on each call. Equality and hashing use an identifier
 * built from id, stream URL and start time.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A show of the station: a live program or an on-demand episode.
 * JSON keys: "id", "name", "description", "summary", "imageUrl", "streamUrl", "live", "endless",
 * "premium", "startTime", "endTime" (epoch ms), "getInTouch" (GetInTouchModel object).
 */
public class ShowModel extends Model {
    private static final String ID_KEY = "id";
    private static final String NAME_KEY = "name";
    private static final String DESCRIPTION_KEY = "description";
    private static final String SUMMARY_KEY = "summary";
    private static final String IMAGE_URL_KEY = "imageUrl";
    private static final String STREAM_URL_KEY = "streamUrl";
    private static final String LIVE_KEY = "live";
    private static final String ENDLESS_KEY = "endless";
    private static final String PREMIUM_KEY = "premium";
    private static final String START_TIME_KEY = "startTime";
    private static final String END_TIME_KEY = "endTime";
    private static final String GET_IN_TOUCH_KEY = "getInTouch";

    private String id;
    private String name;
    private String description;
    private String summary;
    private String imageUrl;
    private String streamUrl;
    private boolean live;
    private boolean endless;
    private boolean premium;
    private long startTime;
    private long endTime;
    private GetInTouchModel getInTouch;

    public ShowModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected String generateIdentifier() {
        // Example: id "s1", stream URL "u" and start time 1000 give "s1/u/1000". Shows missing all
        // three share "null/null/0", so they compare equal.
        return id + "/" + streamUrl + "/" + startTime;
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);

        id = optStringOrNull(json, ID_KEY);
        // A missing name becomes an empty string, so getName does not return null once the show is
        // parsed; the other text fields become null instead.
        name = json.optString(NAME_KEY);
        description = optStringOrNull(json, DESCRIPTION_KEY);
        summary = optStringOrNull(json, SUMMARY_KEY);
        imageUrl = optStringOrNull(json, IMAGE_URL_KEY);
        streamUrl = optStringOrNull(json, STREAM_URL_KEY);
        live = json.optBoolean(LIVE_KEY);
        endless = json.optBoolean(ENDLESS_KEY);
        premium = json.optBoolean(PREMIUM_KEY);
        // A missing start or end time reads as 0, and a start time of 0 also goes into the
        // identifier.
        startTime = json.optLong(START_TIME_KEY);
        endTime = json.optLong(END_TIME_KEY);
        JSONObject getInTouchJson = json.optJSONObject(GET_IN_TOUCH_KEY);
        // Only an object value builds a contact model; any other value leaves it null.
        getInTouch = getInTouchJson != null ? new GetInTouchModel(getInTouchJson) : null;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getSummary() {
        return summary;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public boolean isLive() {
        return live;
    }

    public boolean isEndless() {
        return endless;
    }

    public boolean isPremium() {
        return premium;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public GetInTouchModel getGetInTouch() {
        return getInTouch;
    }

    public static final Parcelable.Creator<ShowModel> CREATOR = new Parcelable.Creator<ShowModel>() {
        @Override
        public ShowModel createFromParcel(Parcel in) {
            // Parsed again from the parcelled JSON text through Model's parcel constructor; a
            // parse failure is only logged and leaves every field at its default.
            return new ShowModel(in);
        }

        @Override
        public ShowModel[] newArray(int size) {
            return new ShowModel[size];
        }
    };

    /**
     * Keep the fields without initializers, since super(in) sets them through setJSONObject and
     * initializers would run after it.
     */
    private ShowModel(Parcel in) {
        super(in);
    }
}
