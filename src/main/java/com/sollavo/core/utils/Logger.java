package com.sollavo.core.utils;

import android.util.Log;

/**
 * The app's log: every message goes to logcat under one tag, where the report screen reads it.
 */
public class Logger {
    private static final String TAG = "Sollavo";

    public static void logD(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void logV(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public static void logE(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void logE(String message, Throwable throwable) {
        Log.e(TAG, String.valueOf(message), throwable);
    }
}
