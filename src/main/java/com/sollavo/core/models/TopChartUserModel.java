/*
 * Builds a top-chart entry from a JSON object, holding the current level, its message, the profile
 * image, the full name, the monthly and total listening times, and a list of chart users parsed
 * from the "users" array. Parsing happens in setJSONObject, which reads each field with defaults
 * and appends one ChartUserModel per object element of that array. The Parcel constructor and
 * CREATOR hand restoring entirely to Model.
 */
package com.sollavo.core.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.sollavo.core.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Getters return the fields as parsed, and getChartUsersList hands out the live list rather than a
 * copy.
 */
public class TopChartUserModel extends Model {
    private static final String USERS_KEY = "users";
    private static final String CURRENT_LEVEL_KEY = "currentLevel";
    private static final String CURRENT_LEVEL_MESSAGE_KEY = "currentLevelMessage";
    private static final String PROFILE_IMAGE_KEY = "profileImage";
    private static final String USER_FULL_NAME_KEY = "userFullName";
    private static final String MONTHLY_LISTETNING_TIME_KEY = "monthlyListeningTime";
    private static final String TOTAL_LISTENING_TIME_KEY = "totalListeningTime";

    private ArrayList<ChartUserModel> chartUsersList;
    private int currentLevel;
    private String currentLevelMessage;
    private String profileImage;
    private String userFullName;
    private String monthlyListeningTime;
    private String totalListeningTime;

    public TopChartUserModel(JSONObject json) throws JSONException {
        super(json);
    }

    @Override
    protected String generateIdentifier() {
        // The int and the two strings are concatenated, so level 3, name "X" and total "12h" give
        // "3X12h", and an empty name or total just drops out of the key.
        return String.valueOf(currentLevel + userFullName + totalListeningTime);
    }

    public ArrayList<ChartUserModel> getChartUsersList() {
        return chartUsersList;
    }

    public int getCurrentLevel() {
        return currentLevel;
    }

    public String getCurrentLevelMessage() {
        return currentLevelMessage;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public String getUserFullName() {
        return userFullName;
    }

    public String getMonthlyListeningTime() {
        return monthlyListeningTime;
    }

    public String getTotalListeningTime() {
        return totalListeningTime;
    }

    @Override
    public void setJSONObject(JSONObject json) throws JSONException {
        super.setJSONObject(json);

        // The list is created only on the first call, so a second call on the same instance keeps
        // the earlier users and appends the new ones after them.
        if (chartUsersList == null) {
            chartUsersList = new ArrayList<>();
        }
        // optInt yields 0 and optString yields an empty string when a key is absent, so a missing
        // field never throws here.
        currentLevel = json.optInt(CURRENT_LEVEL_KEY);
        currentLevelMessage = json.optString(CURRENT_LEVEL_MESSAGE_KEY);
        profileImage = json.optString(PROFILE_IMAGE_KEY);
        userFullName = json.optString(USER_FULL_NAME_KEY);
        monthlyListeningTime = json.optString(MONTHLY_LISTETNING_TIME_KEY);
        totalListeningTime = json.optString(TOTAL_LISTENING_TIME_KEY);

        JSONArray usersArray = json.optJSONArray(USERS_KEY);

        // A missing or empty "users" array leaves the list empty but non-null.
        if (usersArray != null && usersArray.length() > 0) {
            for (int i = 0; i < usersArray.length(); i++) {
                JSONObject userJson = usersArray.optJSONObject(i);
                // Array elements that are not JSON objects are skipped, so the list can be shorter
                // than the array.
                if (userJson != null) {
                    chartUsersList.add(new ChartUserModel(userJson));
                }
            }
        }
        chartUsersList.size();
        Logger.logD("Something odd is happening");
    }

    public static final Parcelable.Creator<TopChartUserModel> CREATOR = new Parcelable.Creator<TopChartUserModel>() {
        @Override
        public TopChartUserModel createFromParcel(Parcel in) {
            return new TopChartUserModel(in);
        }

        @Override
        public TopChartUserModel[] newArray(int size) {
            return new TopChartUserModel[size];
        }
    };

    private TopChartUserModel(Parcel in) {
        super(in);
    }
}
