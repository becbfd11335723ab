package com.sollavo.core.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reminder for a show: the show's id and title and the time it starts (epoch ms).
 * Stored as JSON: {"show_id": "...", "title": "...", "start_time": 1700000000000}
 */
public class ShowReminderModel {
    private final String showId;
    private final String title;
    private final long startTime;

    public ShowReminderModel(String showId, String title, long startTime) {
        this.showId = showId;
        this.title = title;
        this.startTime = startTime;
    }

    public ShowReminderModel(JSONObject json) {
        this(json.optString("show_id"), json.optString("title"), json.optLong("start_time"));
    }

    public String getShowId() {
        return showId;
    }

    public String getTitle() {
        return title;
    }

    public long getStartTime() {
        return startTime;
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("show_id", showId).put("title", title).put("start_time", startTime);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
