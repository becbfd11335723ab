/*
 * Serializes any object to JSON through one shared Gson instance, which is safe to reuse across
 * threads.
 */
package com.garnovik.utils;

import com.google.gson.Gson;

public class GSONUtils {
    private static final Gson GSON = new Gson();

    public static String toString(Object object) {
        return GSON.toJson(object);
    }
}
