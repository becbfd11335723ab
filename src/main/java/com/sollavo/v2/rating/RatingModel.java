/*
 * Decides whether the rating prompt may appear, keeping its state in PreferenceSettings as a JSON
 * object. The object holds the next allowed time and a "rated" flag. The first check, when no time
 * is saved, only stores a time three days ahead and answers no. Later checks answer yes once that
 * time has passed, as long as the flag is false. Every update resets the time to three days from
 * the moment of the call. The class also supplies the localized dialog texts.
 */
package com.sollavo.v2.rating;

import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;
import com.nobexinc.v2.rc.R;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingModel {
    private static final String TIME_KEY = "appear_time";
    private static final String IS_RATE_KEY = "is_rate";

    /**
     * Returns now plus three calendar days at the same time of day; a call on Monday at 10:00
     * gives Thursday at 10:00.
     */
    private long getNextRateTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.DATE, 3);
        return calendar.getTimeInMillis();
    }

    /**
     * Writes a new object holding both keys, which replaces whatever settings were stored before.
     */
    private JSONObject updateRating(long time, boolean isRate) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put(TIME_KEY, time);
        jsonObject.put(IS_RATE_KEY, isRate);

        PreferenceSettings.getInstance().setRatingSettings(jsonObject);
        return jsonObject;
    }

    /**
     * Answers true only when the saved flag is false and the current time is at or past the saved
     * time. A null settings object or a time of 0 saves a first time three days ahead and answers
     * false. A JSONException is logged and also gives false.
     */
    boolean canShowRatingDialog() {
        boolean canShow = false;
        try {
            JSONObject settings = PreferenceSettings.getInstance().getRatingSettings();

            if (settings == null || settings.optLong(TIME_KEY, 0) == 0) {
                updateRating(getNextRateTime(), false);
                return canShow;
            }

            // optBoolean returns false when the key is absent, so a missing flag counts as "not
            // rated".
            if (!settings.optBoolean(IS_RATE_KEY)) {
                if (System.currentTimeMillis() >= settings.optLong(TIME_KEY)) {
                    canShow = true;
                }
            }
        } catch (JSONException e) {
            Logger.logE("Rating. ", e);
        }

        return canShow;
    }

    public String getLaterButtonTitle() {
        return LocaleUtils.getInstance().getString(R.string.rating_dialog_ask_later);
    }

    public String getNeverButtonTitle() {
        return LocaleUtils.getInstance().getString(R.string.rating_dialog_never_rate);
    }

    public String getRateButtonTitle() {
        return LocaleUtils.getInstance().getString(R.string.rating_dialog_rate_button);
    }

    public String getRatingMessage() {
        return LocaleUtils.getInstance().getString(R.string.rating_dialog_message);
    }

    public String getRatingTitle() {
        return LocaleUtils.getInstance().getString(R.string.rating_dialog_title);
    }

    /**
     * Saving true blocks the prompt for good, because canShowRatingDialog checks the flag first.
     * Saving false just pushes the prompt three days ahead.
     */
    void updateRating(boolean isRate) {
        try {
            updateRating(getNextRateTime(), isRate);
        } catch (JSONException e) {
            Logger.logE("Rating. ", e);
        }
    }
}
