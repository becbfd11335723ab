package com.sollavo.core.push;

import android.content.Context;

import com.google.firebase.database.FirebaseDatabase;
import com.sollavo.core.utils.Logger;

/**
 * Sets Firebase up for the screens that use it (the chat's realtime database), once a run.
 */
public class FirebasePushRegistrar {

    private static FirebasePushRegistrar instance;

    private boolean initialized;

    private FirebasePushRegistrar() {
    }

    public static FirebasePushRegistrar getInstance() {
        if (instance == null) {
            instance = new FirebasePushRegistrar();
        }
        return instance;
    }

    public boolean isInitialized(Context context) {
        return initialized;
    }

    /**
     * Opens the realtime database; false when it cannot be had, so the screen that needs it
     * closes.
     */
    public boolean configureFirebase(Context context) {
        try {
            initialized = FirebaseDatabase.getInstance() != null;
        } catch (RuntimeException e) {
            Logger.logE("FirebasePushRegistrar: cannot set Firebase up", e);
        }
        return initialized;
    }
}
