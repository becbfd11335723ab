package com.sollavo.core.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Date and time texts shown by the player and the alarm.
 */
public class DateHelper {

    /**
     * The air date of an on-demand show as the player shows it, e.g. "12 Mar 2021".
     */
    public static String getPlayerTime(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat("d MMM yyyy", LocaleUtils.getInstance().getLocale());
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /**
     * A remaining time as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatMillisToString(long millis) {
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
        if (hours > 0)
            return String.format(LocaleUtils.getInstance().getLocale(), "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(LocaleUtils.getInstance().getLocale(), "%d:%02d", minutes, seconds);
    }
}
