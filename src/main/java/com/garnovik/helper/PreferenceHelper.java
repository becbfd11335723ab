/*
 * Wraps one private SharedPreferences file behind a singleton that createInstance must build
 * before getInstance returns anything but null. getDeviceId makes a random UUID on its first call
 * and keeps it, so later calls return the same id. The no-internet session is written as the text
 * of request.toString() and read back with Gson, so that text must be JSON that Gson can map onto
 * SessionRequest.
 */
package com.garnovik.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.garnovik.bean.SessionRequest;
import com.google.gson.Gson;

import java.util.UUID;

/**
 * The SDK's stored values: the device id and the session report kept while it could not be sent.
 */
public class PreferenceHelper {
    private static final String PREFS_NAME = "garnovik_prefs";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_NO_INTERNET_SESSION = "no_internet_session";
    private static PreferenceHelper INSTANCE;
    private final SharedPreferences preferences;

    private PreferenceHelper(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Only the first call builds the instance; a later call with another context keeps the
     * existing one.
     */
    public static void createInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new PreferenceHelper(context);
        }
    }

    /**
     * Null until createInstance has run, and SessionManager dereferences it directly.
     */
    public static PreferenceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Made once, then kept.
     */
    public String getDeviceId() {
        String deviceId = preferences.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            // apply writes to disk in the background, but the in-memory preferences hold the value
            // at once, so a second call in the same run reads the same id.
            preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * The session report stored while there was no network, or null.
     */
    public SessionRequest getNoInternetCurrentSession() {
        String json = preferences.getString(KEY_NO_INTERNET_SESSION, null);
        return json == null ? null : new Gson().fromJson(json, SessionRequest.class);
    }

    public void setNoInternetCurrentSession(SessionRequest request) {
        // Passing null to putString removes the key, so getNoInternetCurrentSession then returns
        // null.
        preferences.edit().putString(KEY_NO_INTERNET_SESSION, request == null ? null : request.toString()).apply();
    }
}
