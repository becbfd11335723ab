/*
 * Turns each app event into one named log line through sendEvent. Each public method only picks
 * the event name and converts its argument into the value string. No state is kept between calls.
 */
package com.sollavo.core.utils.analytics;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.sollavo.core.utils.Logger;
import com.sollavo.v2.models.mvp.GetInTouchModel;

/**
 * The app's analytics events. The analytics service is not part of this build: each event is
 * written to the log with its name and values.
 */
public class AnalyticsHelper {

    /**
     * A null value logs the name alone, as the events without an argument do.
     */
    private static void sendEvent(String name, String value) {
        Logger.logD("Analytics event: " + name + (value != null ? " = " + value : ""));
    }

    public static void onStartSession(Activity activity) {
        // A null activity still logs session_start, only without a screen name.
        sendEvent("session_start", activity != null ? activity.getClass().getSimpleName() : null);
    }

    /**
     * A tab counts as a screen view when it becomes visible.
     */
    public static void handleTabStateTab(Fragment fragment, boolean isVisible) {
        // The fragment is read only when the tab is visible, and it must then be non-null.
        if (isVisible)
            sendEvent("tab_view", fragment.getClass().getSimpleName());
    }

    public static void activityItemSelected(int position) {
        // Positions are logged exactly as given, with no range check.
        sendEvent("activity_item_selected", String.valueOf(position));
    }

    public static void ondemandItemSelected(int position) {
        sendEvent("ondemand_item_selected", String.valueOf(position));
    }

    public static void videosItemSelected(int position) {
        sendEvent("videos_item_selected", String.valueOf(position));
    }

    public static void refreshContentEvent(Class<?> screen) {
        // screen must not be null; only its simple class name is logged.
        sendEvent("refresh_content", screen.getSimpleName());
    }

    public static void reportClosePost() {
        sendEvent("close_post", null);
    }

    public static void searchSearch(String section) {
        sendEvent("search", section);
    }

    public static void fullPlayerActionClick(String action) {
        sendEvent("full_player_action", action);
    }

    public static void ratingEvent(String answer) {
        sendEvent("rating", answer);
    }

    public static void reportGetInTouchByType(GetInTouchModel.ContactType type) {
        // type must not be null. toLowerCase uses the default locale, so the value can differ
        // under locales with special casing rules.
        sendEvent("get_in_touch", type.name().toLowerCase());
    }

    public static void restoreSubscriptionButtonClick() {
        sendEvent("restore_subscription_click", null);
    }

    public static void retryButtonClick() {
        sendEvent("retry_click", null);
    }
}
