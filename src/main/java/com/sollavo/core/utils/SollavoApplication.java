package com.sollavo.core.utils;

import android.app.Application;
import android.content.Context;

import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * The app's Application: keeps the application context for the classes that have none, sets up
 * Fresco for the image views and starts watching the Internet connection.
 */
public class SollavoApplication extends Application {
    /** Pause between two checks of the connection. */
    private static final long CONNECTION_CHECK_DELAY = 5000L;

    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        Fresco.initialize(this);
        ConnectionListener.getInstatnce().start(CONNECTION_CHECK_DELAY);
    }

    public static Context getAppContext() {
        return appContext;
    }
}
