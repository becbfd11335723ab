/*
 * Parses one post of a list from JSON into typed fields, turns the date into a Calendar and nests
 * an optional ShowModel. Both constructors reach setJSONObject, which sets every field on each
 * call. Equality rests on an identifier built from id, type, title and click URL.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A post of a feed, a playlist, a podcast or a video list.
 * JSON keys: "id", "type" (a Type key), "title", "subtitle", "summary", "imageUrl", "clickUrl",
 * "source", "date" (epoch ms), "continuousPlay", "show" (ShowModel object).
 */
public class PostModel extends Model {
    private static final String ID_KEY = "id";
    private static final String TYPE_KEY = "type";
    private static final String TITLE_KEY = "title";
    private static final String SUBTITLE_KEY = "subtitle";
    private static final String SUMMARY_KEY = "summary";
    private static final String IMAGE_URL_KEY = "imageUrl";
    private static final String CLICK_URL_KEY = "clickUrl";
    private static final String SOURCE_KEY = "source";
    private static final String DATE_KEY = "date";
    private static final String CONTINUOUS_PLAY_KEY = "continuousPlay";
    private static final String SHOW_KEY = "show";

    private String id;
    private Type type;
    private String title;
    private String subtitle;
    private String summary;
    private String imageUrl;
    private String clickURL;
    private String source;
    private Calendar calendar;
    private boolean continuousPlay;
    private ShowModel show;

    public PostModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected String generateIdentifier() {
        // Example: id "12", type VIDEO, title "Live set" and no click URL give "12/VIDEO/Live
        // set/null"; a missing id also shows as "null".
        return id + "/" + type + "/" + title + "/" + clickURL;
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);

        id = optStringOrNull(json, ID_KEY);
        type = Type.typeForKey(json.optString(TYPE_KEY));
        // Unlike the other text fields, a missing title becomes an empty string, not null.
        title = json.optString(TITLE_KEY);
        subtitle = optStringOrNull(json, SUBTITLE_KEY);
        summary = optStringOrNull(json, SUMMARY_KEY);
        imageUrl = optStringOrNull(json, IMAGE_URL_KEY);
        clickURL = optStringOrNull(json, CLICK_URL_KEY);
        source = optStringOrNull(json, SOURCE_KEY);
        // Cleared first because setJSONObject is public and may run again on the same model; new
        // JSON without a date must not keep the old date.
        calendar = null;
        if (json.has(DATE_KEY)) {
            calendar = Calendar.getInstance();
            // The value is read as epoch milliseconds and shown in the device's default time zone,
            // which is what Calendar.getInstance uses.
            calendar.setTimeInMillis(json.optLong(DATE_KEY));
        }
        continuousPlay = json.optBoolean(CONTINUOUS_PLAY_KEY);
        JSONObject showJson = json.optJSONObject(SHOW_KEY);
        // A "show" value that is not an object leaves show null.
        show = showJson != null ? new ShowModel(showJson) : null;
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getSummary() {
        return summary;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getClickURL() {
        return clickURL;
    }

    public String getSource() {
        return source;
    }

    /**
     * The post's date, or null when it has none.
     */
    public Calendar getCalendar() {
        return calendar;
    }

    public boolean isContinuousPlay() {
        return continuousPlay;
    }

    public ShowModel getShow() {
        return show;
    }

    public static final Parcelable.Creator<PostModel> CREATOR = new Parcelable.Creator<PostModel>() {
        @Override
        public PostModel createFromParcel(Parcel in) {
            return new PostModel(in);
        }

        @Override
        public PostModel[] newArray(int size) {
            return new PostModel[size];
        }
    };

    /**
     * The fields of this class must stay without initializers. super(in) fills them through the
     * overridden setJSONObject, and initializers would run afterwards and wipe the parsed values.
     */
    private PostModel(Parcel in) {
        super(in);
    }

    /**
     * Post types by the key the station server names them with; an unknown key is a plain POST.
     */
    public enum Type {
        POST("post"),
        SONG("song"),
        VIDEO("video");

        private final String key;

        Type(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * Matching ignores case, so "Video" gives VIDEO. Any other key, such as "audio", gives
         * POST, so the result is never null.
         */
        public static Type typeForKey(String key) {
            for (Type type : values()) {
                if (type.key.equalsIgnoreCase(key)) {
                    return type;
                }
            }
            return POST;
        }
    }
}
