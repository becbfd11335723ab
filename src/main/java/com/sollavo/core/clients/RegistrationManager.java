/*
 * Posts a registration form to the station server's register endpoint with OkHttp and records
 * success as a flag in a private preferences file. getInstance keeps the application context of
 * its first caller. isRegistered reads the flag, which only a successful answer sets and nothing
 * here clears. The RegistrationHandler hears the result on an OkHttp callback thread, not on the
 * main thread.
 */
package com.sollavo.core.clients;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.sollavo.core.utils.Logger;
import com.nobexinc.v2.rc.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Registers or logs in the user at the station server and remembers whether this device has a
 * registered user.
 */
public class RegistrationManager {

    private static final String TAG = "REGISTRATION_MANAGER: ";
    private static final String PREFERENCES_NAME = "registration";
    private static final String REGISTERED_KEY = "registered";
    private static RegistrationManager instance;

    private final Context context;
    private final SharedPreferences preferences;
    private final OkHttpClient client = new OkHttpClient();

    private RegistrationManager(Context context) {
        // Keeping the application context means the singleton holds no activity.
        this.context = context.getApplicationContext();
        this.preferences = this.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static RegistrationManager getInstance(Context context) {
        if (instance == null) {
            instance = new RegistrationManager(context);
        }
        return instance;
    }

    public boolean isRegistered() {
        return preferences.getBoolean(REGISTERED_KEY, false);
    }

    /**
     * Posts the account to the station server. A successful answer marks the user registered. The
     * handler hears the result on OkHttp's thread.
     */
    public void register(String type, String email, String token, String firstName, String lastName,
                         String imageUrl, String action, final RegistrationHandler handler) {
        // FormBody.Builder.add throws on a null value, so every field must be non-null; an empty
        // string is allowed.
        FormBody body = new FormBody.Builder()
                .add("type", type)
                .add("email", email)
                .add("token", token)
                .add("first_name", firstName)
                .add("last_name", lastName)
                .add("image_url", imageUrl)
                .add("action", action)
                .build();
        // The setting is used as a plain prefix, so it must end with a slash for "register" to
        // become its own path segment.
        String url = context.getString(R.string.station_server_url) + "register";
        Logger.logD(TAG + "Register by " + type + " (" + action + ")");
        client.newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Logger.logE(TAG + "Registration failed", e);
                handler.onCompletion(false);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // Only a 2xx status counts as success, and code() can still be read after the
                // response is closed.
                boolean registered = response.isSuccessful();
                response.close();
                if (registered) {
                    // The flag is only ever set to true, so a later failed attempt leaves an
                    // earlier registration in place.
                    preferences.edit().putBoolean(REGISTERED_KEY, true).apply();
                } else {
                    Logger.logE(TAG + "Registration answered " + response.code());
                }
                // With onFailure, this makes the handler hear exactly once for each request.
                handler.onCompletion(registered);
            }
        });
    }

    public interface RegistrationHandler {
        void onCompletion(Boolean success);
    }
}
