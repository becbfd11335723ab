/*
 * Holds one chart entry parsed from JSON: rank, badge level, name, image and listening time.
 * Missing numbers read as 0. The name and listening time read as "" when missing, while the image
 * may be null.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One listener of the station's top chart.
 * JSON keys: "position", "badgeLevel" (0 none .. 5 elite), "userFullName", "profileImage",
 * "totalListeningTime" (as the server writes it, e.g. "201h").
 */
public class ChartUserModel extends Model {
    private static final String POSITION_KEY = "position";
    private static final String BADGE_LEVEL_KEY = "badgeLevel";
    private static final String USER_FULL_NAME_KEY = "userFullName";
    private static final String PROFILE_IMAGE_KEY = "profileImage";
    private static final String TOTAL_LISTENING_TIME_KEY = "totalListeningTime";

    private int position;
    private int badgeLevel;
    private String userFullName;
    private String profileImage;
    private String totalListeningTime;

    public ChartUserModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected String generateIdentifier() {
        // Position 3 with name "A B" gives "3/A B". Two entries with the same position and name
        // share one identifier.
        return position + "/" + userFullName;
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);

        // optInt gives 0 when "position" or "badgeLevel" is missing, so 0 means no value.
        position = json.optInt(POSITION_KEY);
        badgeLevel = json.optInt(BADGE_LEVEL_KEY);
        // optString returns "" for a missing key, so the name is never null, unlike profileImage.
        userFullName = json.optString(USER_FULL_NAME_KEY);
        profileImage = optStringOrNull(json, PROFILE_IMAGE_KEY);
        // The listening time is kept as text and never parsed, so it cannot be sorted or compared
        // by value.
        totalListeningTime = json.optString(TOTAL_LISTENING_TIME_KEY);
    }

    public int getPosition() {
        return position;
    }

    public int getBadgeLevel() {
        return badgeLevel;
    }

    public String getUserFullName() {
        return userFullName;
    }

    /**
     * The image's address, or null when the user has none.
     */
    public String getProfileImage() {
        return profileImage;
    }

    public String getTotalListeningTime() {
        return totalListeningTime;
    }

    public static final Parcelable.Creator<ChartUserModel> CREATOR = new Parcelable.Creator<ChartUserModel>() {
        @Override
        public ChartUserModel createFromParcel(Parcel in) {
            return new ChartUserModel(in);
        }

        @Override
        public ChartUserModel[] newArray(int size) {
            return new ChartUserModel[size];
        }
    };

    private ChartUserModel(Parcel in) {
        super(in);
    }
}
