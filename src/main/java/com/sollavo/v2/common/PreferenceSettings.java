/*
 * Keeps the app's settings and state in one private SharedPreferences file, reached through the
 * application context each time a value is read or written. There is one lazily created instance,
 * but it holds no state of its own: every value lives in the preferences. Numbers, flags and
 * strings are stored as they are. The repeat days, the recent posts and the rating settings are
 * stored as JSON text and parsed again on each read. Every setter saves with apply(), so the next
 * read sees the new value at once, while the write to disk happens later in the background.
 */
package com.sollavo.v2.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollavo.core.models.PodcastOnlyModel;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.v2.asynctasks.ShowSwitcherAsync;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's stored settings and state, kept in SharedPreferences: alarm, sleep timer, rating,
 * chat user, recent posts, last played show, show positions, ads, playback and subscription.
 */
public class PreferenceSettings {
    private static final String PREFERENCES_NAME = "sollavo_settings";

    private static final String ALARM_EXISTS = "alarm_exists";
    private static final String ALARM_TIME = "alarm_time";
    private static final String ALARM_DURATION = "alarm_duration";
    private static final String ALARM_VOLUME = "alarm_volume";
    private static final String ALARM_REPEAT_DAYS = "alarm_repeat_days";
    private static final String TIMER_END_TIME = "timer_end_time";
    private static final String TIMER_TICK_TIME = "timer_tick_time";
    private static final String SCHEDULER_TIME = "scheduler_time";
    private static final String RATING_SETTINGS = "rating_settings";
    private static final String USER_NAME = "user_name";
    private static final String USER_LOGO = "user_logo";
    private static final String RECENT_POSTS = "recent_posts";
    private static final String LAST_PLAYED_SHOW = "last_played_show";
    private static final String SHOW_POSITION_PREFIX = "show_position_";
    private static final String LAST_AD_TIME = "last_ad_time";
    private static final String PLAY_ON_HEADSET_UNPLUGGED = "play_on_headset_unplugged";
    private static final String SUBSCRIPTION_TOKEN = "subscription_token";
    private static final String SWITCH_TYPE = "switch_type";
    private static final String LAST_SELECTED_SOURCES = "last_selected_sources";

    /** The recent list keeps this many posts, the newest first. */
    private static final int RECENT_POSTS_MAX = 20;
    /** The alarm plays this long when no duration was chosen. */
    private static final long DEFAULT_ALARM_DURATION = 15 * 60 * 1000L;

    private static PreferenceSettings instance;

    private PreferenceSettings() {
    }

    /**
     * Created on the first call. Because the instance keeps no fields, any instance reads and
     * writes the same stored values.
     */
    public static PreferenceSettings getInstance() {
        if (instance == null)
            instance = new PreferenceSettings();
        return instance;
    }

    /**
     * Looked up on every call from the application context, so the application context must be set
     * before any setting is read. Android returns the same cached SharedPreferences object for the
     * same name.
     */
    private SharedPreferences preferences() {
        return SollavoApplication.getAppContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    // Alarm

    public boolean isAlarmExists() {
        return preferences().getBoolean(ALARM_EXISTS, false);
    }

    public void setAlarmExists(boolean exists) {
        preferences().edit().putBoolean(ALARM_EXISTS, exists).apply();
    }

    public long readAlarmTime() {
        return preferences().getLong(ALARM_TIME, 0);
    }

    public void writeAlarmTime(long time) {
        preferences().edit().putLong(ALARM_TIME, time).apply();
    }

    public long readAlarmDuration() {
        // When no duration was ever written, this returns 15 * 60 * 1000 = 900000 ms, which is
        // fifteen minutes.
        return preferences().getLong(ALARM_DURATION, DEFAULT_ALARM_DURATION);
    }

    public void writeAlarmDuration(long duration) {
        preferences().edit().putLong(ALARM_DURATION, duration).apply();
    }

    public int readAlarmVolume() {
        return preferences().getInt(ALARM_VOLUME, 0);
    }

    public void writeAlarmVolume(int volume) {
        preferences().edit().putInt(ALARM_VOLUME, volume).apply();
    }

    /**
     * The days (Calendar.SUNDAY ... Calendar.SATURDAY) the alarm repeats on; empty for a one-time
     * alarm.
     */
    public ArrayList<Integer> getRepeatAlarmDays() {
        ArrayList<Integer> days = new ArrayList<>();
        try {
            // The days are stored as JSON text such as "[2,4,6]". A stored value that cannot be
            // parsed is logged, and the method returns the days read before the failure. When
            // nothing is stored, the list is empty.
            JSONArray array = new JSONArray(preferences().getString(ALARM_REPEAT_DAYS, "[]"));
            for (int i = 0; i < array.length(); i++)
                days.add(array.getInt(i));
        } catch (JSONException e) {
            Logger.logE("PreferenceSettings: cannot read the repeat days", e);
        }
        return days;
    }

    public void setRepeatAlarmDays(List<Integer> days) {
        // Writes the list as a JSON array, so [1, 7] is saved as "[1,7]" and is read back by
        // getRepeatAlarmDays.
        preferences().edit().putString(ALARM_REPEAT_DAYS, new JSONArray(days).toString()).apply();
    }

    // Sleep timer and reminders

    public long readEndTimerTime() {
        return preferences().getLong(TIMER_END_TIME, 0);
    }

    public void writeEndTimerTime(long time) {
        preferences().edit().putLong(TIMER_END_TIME, time).apply();
    }

    public void writeTickTime(long time) {
        preferences().edit().putLong(TIMER_TICK_TIME, time).apply();
    }

    public long getSchedulerTime() {
        return preferences().getLong(SCHEDULER_TIME, 0);
    }

    public void setSchedulerTime(long time) {
        preferences().edit().putLong(SCHEDULER_TIME, time).apply();
    }

    // Rating

    public JSONObject getRatingSettings() throws JSONException {
        String settings = preferences().getString(RATING_SETTINGS, null);
        // Returns null when nothing was ever stored. A stored string that is not valid JSON is not
        // caught here; the JSONException goes to the caller.
        return settings != null ? new JSONObject(settings) : null;
    }

    public void setRatingSettings(JSONObject settings) {
        // The settings must not be null, because toString() is called on them.
        preferences().edit().putString(RATING_SETTINGS, settings.toString()).apply();
    }

    // Chat user

    public String getUserName() {
        return preferences().getString(USER_NAME, null);
    }

    public void setUserName(String name) {
        preferences().edit().putString(USER_NAME, name).apply();
    }

    public String getUserLogo() {
        return preferences().getString(USER_LOGO, null);
    }

    public void setUserLogo(String logo) {
        preferences().edit().putString(USER_LOGO, logo).apply();
    }

    // Recent posts and played shows

    /**
     * The posts opened last, the newest first.
     */
    public List<PostModel> getRecentPosts() {
        List<PostModel> posts = new ArrayList<>();
        try {
            // Each array element becomes one PostModel. If the stored text fails to parse, the
            // failure is logged and the posts read before it are returned.
            JSONArray array = new JSONArray(preferences().getString(RECENT_POSTS, "[]"));
            for (int i = 0; i < array.length(); i++)
                posts.add(new PostModel(array.getJSONObject(i)));
        } catch (JSONException e) {
            Logger.logE("PreferenceSettings: cannot read the recent posts", e);
        }
        return posts;
    }

    /**
     * Puts the post first in the recent list; an earlier entry of the same post is dropped.
     */
    public void writePostToRecentList(PostModel post) {
        // A post with no JSON form cannot be stored, so it is ignored and the list stays as it
        // was.
        if (post == null || post.getJSONObject() == null)
            return;
        List<PostModel> posts = getRecentPosts();
        // List.remove drops only the first element that PostModel.equals finds equal, so how posts
        // compare decides whether an earlier copy goes away.
        posts.remove(post);
        posts.add(0, post);
        JSONArray array = new JSONArray();
        // Only the first 20 entries are written. With 20 stored posts plus a new one there are 21
        // in the list, and the oldest is left out.
        for (int i = 0; i < posts.size() && i < RECENT_POSTS_MAX; i++)
            array.put(posts.get(i).getJSONObject());
        preferences().edit().putString(RECENT_POSTS, array.toString()).apply();
    }

    public PodcastOnlyModel getLastPlayedShow() {
        // Returns null when nothing is stored, and also when the stored JSON cannot be parsed.
        String show = preferences().getString(LAST_PLAYED_SHOW, null);
        if (show == null)
            return null;
        try {
            return new PodcastOnlyModel(new JSONObject(show));
        } catch (JSONException e) {
            Logger.logE("PreferenceSettings: cannot read the last played show", e);
            return null;
        }
    }

    /**
     * Where playback of the show with this stream stopped, in milliseconds.
     */
    public int getShowPosition(String streamUrl) {
        // Each stream has its own key, made of the prefix and the URL, for example
        // "show_position_" + url. A stream that never saved a position reads 0.
        return preferences().getInt(SHOW_POSITION_PREFIX + streamUrl, 0);
    }

    public void setShowPosition(String streamUrl, int position) {
        preferences().edit().putInt(SHOW_POSITION_PREFIX + streamUrl, position).apply();
    }

    // Ads

    public long getLastAdTime() {
        return preferences().getLong(LAST_AD_TIME, 0);
    }

    public void setLastAdTime(long time) {
        preferences().edit().putLong(LAST_AD_TIME, time).apply();
    }

    // Playback

    public boolean shouldPlayOnHeadsetUnplugged() {
        return preferences().getBoolean(PLAY_ON_HEADSET_UNPLUGGED, false);
    }

    public void setSwitchType(ShowSwitcherAsync.SwitchType switchType) {
        // The type is stored by its enum name, so switchType must not be null.
        preferences().edit().putString(SWITCH_TYPE, switchType.name()).apply();
    }

    public void setLastSelectedSources(String sources) {
        preferences().edit().putString(LAST_SELECTED_SOURCES, sources).apply();
    }

    // Subscription

    public String getSubsToken() {
        // Returns null when no token has been stored.
        return preferences().getString(SUBSCRIPTION_TOKEN, null);
    }

    public void setSubsToken(String token) {
        preferences().edit().putString(SUBSCRIPTION_TOKEN, token).apply();
    }
}
