/*
 * A single shared instance schedules a wake-up broadcast to AlarmReceiver through AlarmManager and
 * stores the alarm time and an "exists" flag in PreferenceSettings. It also runs a SleepTimer that
 * ends playback after the saved duration, or after a five-minute snooze. setupAlarm places a
 * one-off alarm, setupNextAlarmIfNeed moves a repeating alarm to its next day, and
 * setupAlarmAfterBoot chooses between the repeat paths. Each of these sets the time field and
 * calls start. setContext must be called before the timer can stop playback, because stopPlay and
 * the notification manager use that context.
 */
package com.sollavo.v2.utils;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;

import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.reminders.AlarmReceiver;
import com.sollavo.v2.common.PreferenceSettings;
import com.nobexinc.v2.rc.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AlarmWakeUpManager implements SleepTimer.OnTimerListener {
    /**
     * Extra key on the broadcast intent; alarms built here always set it to false.
     */
    public static String IS_REMINDER_ALARM = "is_reminder_alarm";
    private static AlarmWakeUpManager sInstance;
    private static final int PROROGUE_TIME_MINUTES = 5;

    /**
     * Target time in epoch milliseconds used by start(). It keeps its value between calls, so each
     * caller sets it before calling start().
     */
    private long time;
    /**
     * True while a snooze countdown runs. It makes ticks report the remaining time and changes
     * what happens when the timer finishes.
     */
    private boolean isProrogue = false;

    private NotificationManager nManager;
    private AlarmManager am;
    private PendingIntent pendingIntent;
    private Context context;
    private SleepTimer timer;
    private AlarmManagerListener listener;

    /**
     * Uses the application context, so the service does not depend on setContext. The result may
     * be null, and start and stop check for that.
     */
    private AlarmWakeUpManager() {
        am = (AlarmManager) SollavoApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Same component, extras and request code 0 as createShoutDownIntent, so cancelling one
     * matches an alarm set with the other. FLAG_UPDATE_CURRENT updates an existing pending intent
     * in place, and FLAG_IMMUTABLE is added from API 23.
     */
    private void createPendingIntent() {
        Intent intent = new Intent(SollavoApplication.getAppContext(), AlarmReceiver.class);
        intent.putExtra(IS_REMINDER_ALARM, false);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE | flags;
        }
        pendingIntent = PendingIntent.getBroadcast(SollavoApplication.getAppContext(), 0, intent,
                flags);
    }

    /**
     * FLAG_CANCEL_CURRENT drops the existing pending intent and creates a new one; from API 23
     * FLAG_IMMUTABLE is kept alongside it.
     */
    private void createShoutDownIntent() {
        Intent intent = new Intent(SollavoApplication.getAppContext(), AlarmReceiver.class);
        intent.putExtra(IS_REMINDER_ALARM, false);
        int flags = PendingIntent.FLAG_IMMUTABLE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_CANCEL_CURRENT | flags;
        } else {
            flags = PendingIntent.FLAG_CANCEL_CURRENT;
        }
        pendingIntent = PendingIntent.getBroadcast(SollavoApplication.getAppContext(), 0, intent,
                flags);
    }

    private void destroyTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    /**
     * Returns the saved alarm time cut to the whole minute, so 07:30:42.500 becomes 07:30:00.000.
     * A saved 0 means no alarm and is returned as 0.
     */
    private long getClearAlarmTime() {
        long alarmTime = PreferenceSettings.getInstance().readAlarmTime();
        if (alarmTime == 0) {
            return 0;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(alarmTime);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTimeInMillis();
    }

    /**
     * Now with seconds and milliseconds zeroed, so comparisons with the minute-aligned alarm time
     * work per minute.
     */
    private Calendar getCurrentCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    /**
     * Repeat days are compared against Calendar.DAY_OF_WEEK values. This returns the day's
     * position in the list, or -1 when it is absent.
     */
    private int getCurrentDayIndex(int day) {
        ArrayList<Integer> repeatDays = PreferenceSettings.getInstance().getRepeatAlarmDays();
        return repeatDays.indexOf(day);
    }

    /**
     * An index past the end wraps to the first entry: for [2, 4, 6], index 3 gives 2. An empty
     * list would throw, so callers check the size first.
     */
    private int getDayByIndex(int index) {
        ArrayList<Integer> repeatDays = PreferenceSettings.getInstance().getRepeatAlarmDays();
        int day = repeatDays.get(index >= repeatDays.size() ? 0 : index);
        return day;
    }

    public static AlarmWakeUpManager getInstance() {
        if (sInstance == null) {
            sInstance = new AlarmWakeUpManager();
        }
        return sInstance;
    }

    /**
     * Created lazily from the stored context, so setContext must have run first.
     */
    private NotificationManager getNotificationManager() {
        if (nManager == null) {
            nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return nManager;
    }

    /**
     * Keeps the saved alarm's day when that weekday is in the list; otherwise it picks the first
     * later listed day, or wraps to the first entry. For a saved Tuesday (3) and list [2, 5], day
     * 5 is two days ahead, giving Thursday. For list [2], the result is 2 + (7 - 3) = 6 days
     * ahead, giving Monday. The loops take the first larger entry, which is the nearest one only
     * when the list is ascending.
     */
    private void setupAlarmWithRepeatDays() {
        ArrayList<Integer> repeatDays = PreferenceSettings.getInstance().getRepeatAlarmDays();
        if (repeatDays.size() == 0) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getClearAlarmTime());

        int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
        int daysToNextAlarm = currentDay;
        int index = repeatDays.indexOf(currentDay);
        if (index == -1) {
            daysToNextAlarm = repeatDays.get(0);
            for (int day : repeatDays) {
                if (day > currentDay) {
                    daysToNextAlarm = day;
                    break;
                }
            }
        }
        // When the day was found in the list, daysToNextAlarm still equals currentDay, so this
        // gives 0 and the alarm stays on the saved date.
        daysToNextAlarm = daysToNextAlarm >= currentDay
                ? daysToNextAlarm - currentDay : daysToNextAlarm + (7 - currentDay);
        calendar.add(Calendar.DAY_OF_WEEK, daysToNextAlarm);
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        Log.e("AlarmWakeUpManager", "Current alarm should be at " + format.format(calendar.getTime()));
        time = calendar.getTimeInMillis();
        start();
    }

    /**
     * A time of 0 falls back to the saved alarm time. From API 23 the alarm is exact and may fire
     * in idle mode; from API 19 it is exact. The time and "exists" flag are saved even when no
     * AlarmManager was obtained.
     */
    private void start() {
        createPendingIntent();
        if (time == 0) {
            time = getClearAlarmTime();
        }

        if (am != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            time, pendingIntent);
                } else {
                    am.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
                }
            } else {
                am.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            }
        }
        PreferenceSettings.getInstance().setAlarmExists(true);
        PreferenceSettings.getInstance().writeAlarmTime(time);
    }

    /**
     * The "exists" flag is cleared only when an AlarmManager is present.
     */
    private void stop() {
        if (am != null) {
            createShoutDownIntent();

            am.cancel(pendingIntent);

            PreferenceSettings.getInstance().setAlarmExists(false);
        }
    }

    /**
     * Passes the negation of isPlayedShowLive to PlaybackServiceHelper.stop, then removes the
     * notification with the fixed id.
     */
    private void stopPlay() {
        boolean both = PlaybackDataStore.getInstance().isPlayedShowLive();
        PlaybackServiceHelper.stop(context, !both);

        getNotificationManager().cancel(18651);
    }

    /**
     * Runs the stop timer with the alarm duration saved in settings.
     */
    public void configureStopTimer() {
        long duration = PreferenceSettings.getInstance().readAlarmDuration();
        configureStopTimer(duration);
    }

    public boolean isProrogue() {
        return isProrogue;
    }

    /**
     * A normal finish notifies the listener and stops playback. A finish during snooze clears the
     * flag, notifies the listener and starts a full-duration timer, so the following finish stops
     * playback.
     */
    @Override
    public void onTimerFinish() {
        if (!isProrogue()) {
            if (listener != null) {
                listener.onCancelAlarm();
            }

            stopAlarm();

        } else {
            setProrogue(false);
            if (listener != null) {
                listener.onSnoozeAlarm();
            }

            configureStopTimer();
        }
    }

    /**
     * Only reports during a snooze. The remaining time is formatted into the localized template.
     */
    @Override
    public void onTimerTick(long millisRemaining) {
        if (isProrogue()) {
            String format = LocaleUtils.getInstance().getString(R.string.alarm_prorogued_timer_title);
            if (listener != null) {
                listener.onSnoozeTimeTick(String.format(format, DateHelper.formatMillisToString(millisRemaining)));
            }
        }
    }

    /**
     * Only the first context is kept; later calls leave it unchanged.
     */
    public void setContext(Context context) {
        if (this.context == null) {
            this.context = context;
        }
    }

    public void setListener(AlarmManagerListener listener) {
        this.listener = listener;
    }

    public void setProrogue(boolean prorogue) {
        isProrogue = prorogue;
    }

    /**
     * Uses the saved minute and moves it forward whole days until it is strictly after the current
     * minute. Saved yesterday at 07:00, with the time now today at 08:15, first becomes today at
     * 07:00, which is still past, and then tomorrow at 07:00.
     */
    public void setupAlarm() {
        long alarmTime = getClearAlarmTime();
        if (alarmTime == 0) {
            return;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(alarmTime);

        Calendar currentCalendar = getCurrentCalendar();
        // A time at or before the current minute moves ahead a day at a time, so a single alarm is
        // never set in the past.
        while (calendar.before(currentCalendar) || calendar.compareTo(currentCalendar) == 0) {
            calendar.add(Calendar.DAY_OF_WEEK, 1);
        }
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        Log.e("AlarmWakeUpManager", "Single Alarm should be at " + format.format(calendar.getTime()));
        time = calendar.getTimeInMillis();
        start();
    }

    /**
     * A saved time still in the future is rescheduled by the repeat-day rule from that time;
     * otherwise the schedule moves to the next repeat day. With no repeat days saved, both paths
     * return without scheduling.
     */
    public void setupAlarmAfterBoot() {
        if (System.currentTimeMillis() < getClearAlarmTime()) {
            setupAlarmWithRepeatDays();
        } else {
            setupNextAlarmIfNeed();
        }
    }

    /*
     * Returns TRUE if Alarm was set.
     * */
    public boolean setupNextAlarmIfNeed() {
        ArrayList<Integer> repeatDays = PreferenceSettings.getInstance().getRepeatAlarmDays();
        if (repeatDays.size() == 0) {
            return false;
        }

        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());

        Calendar currentAlarmCalendar = Calendar.getInstance();
        currentAlarmCalendar.setTimeInMillis(getClearAlarmTime());
        Logger.logD("AlarmWakeUpManager: Current alarm played at " + sdf.format(currentAlarmCalendar.getTime()));
        int alarmDay = currentAlarmCalendar.get(Calendar.DAY_OF_WEEK);
        int alarmDayOfYear = currentAlarmCalendar.get(Calendar.DAY_OF_YEAR);
        Calendar todayCalendar = getCurrentCalendar();
        int dayOfYear = todayCalendar.get(Calendar.DAY_OF_YEAR);
        // An alarm of last year counts its year's days too, so 31 Dec seen on 1 Jan is a day ago.
        if (todayCalendar.get(Calendar.YEAR) > currentAlarmCalendar.get(Calendar.YEAR))
            dayOfYear += currentAlarmCalendar.getActualMaximum(Calendar.DAY_OF_YEAR);
        // Compares calendar days only, so an alarm that fires later on its own day counts as on
        // time.
        if (alarmDayOfYear < dayOfYear) {
            int diffDays = dayOfYear - alarmDayOfYear;
            Logger.logD("AlarmWakeUpManager: Current Alarm was configured " + diffDays
                    + " day(s) ago. But for some reason triggered on " + sdf.format(todayCalendar.getTime())
                    + ". Switch to current day");
            // Shifting by whole days keeps the alarm's time of day while moving it to today.
            currentAlarmCalendar.add(Calendar.DAY_OF_WEEK, diffDays);
            alarmDay = currentAlarmCalendar.get(Calendar.DAY_OF_WEEK);
        }

        int daysToNextAlarm = getCurrentDayIndex(alarmDay);
        // Used when the day is absent and no later listed day exists, which wraps to the first day
        // of the next week.
        int nextAlarmDay = getDayByIndex(0);

        if (daysToNextAlarm == -1) {
            Logger.logD("AlarmWakeUpManager: Current day is not in repeat days list. Get next day from list");
            // Current day is not in list. Find closest future day
            for (int day : repeatDays) {
                if (alarmDay < day) {
                    nextAlarmDay = day;
                    break;
                }
            }
        } else {
            // Takes the next listed entry, wrapping at the end. For [2, 4, 6] and Friday (6),
            // index 3 wraps to 2, giving Monday.
            nextAlarmDay = getDayByIndex(daysToNextAlarm + 1);
        }

        // The strict greater-than means a single listed day that matches the alarm day gives 4 +
        // (7 - 4) = 7, which is one week later. For [2, 4, 6] and Wednesday (4), the next day is
        // 6, which is 2 days ahead.
        currentAlarmCalendar.add(Calendar.DAY_OF_WEEK, nextAlarmDay > alarmDay ? nextAlarmDay - alarmDay : nextAlarmDay + (7 - alarmDay));
        Logger.logD("AlarmWakeUpManager: Next alarm should be at " + sdf.format(currentAlarmCalendar.getTime()));
        time = currentAlarmCalendar.getTimeInMillis();
        start();
        return true;
    }

    /**
     * A single alarm only runs a five-minute countdown, which reports ticks and then restarts the
     * full duration timer. A repeating alarm schedules a real alarm five minutes from now through
     * start(), which also saves that snooze time. The saved time is then overwritten right away.
     */
    public void snoozeAlarm(boolean singleAlarm) {
        if (singleAlarm) {
            configureStopTimer(TimeUnit.MINUTES.toMillis(PROROGUE_TIME_MINUTES));
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.SECOND, 0);
            time = calendar.getTimeInMillis() + TimeUnit.MINUTES.toMillis(PROROGUE_TIME_MINUTES);
            Calendar alarmCalendar = Calendar.getInstance();
            alarmCalendar.setTimeInMillis(PreferenceSettings.getInstance().readAlarmTime());
            start();
            // The alarm that played today is stored with its own time of day, not the snooze's, so
            // the next repeat computed when the snooze ends keeps that time.
            alarmCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            PreferenceSettings.getInstance().writeAlarmTime(alarmCalendar.getTimeInMillis());
        }
        // Set in both branches, so the next tick and finish are handled as a snooze.
        setProrogue(true);
    }

    /**
     * Ends the countdown and playback; any alarm already scheduled with AlarmManager is left in
     * place.
     */
    public void stopAlarm() {
        destroyTimer();
        stopPlay();
    }

    /**
     * Cancels the scheduled alarm. stop() builds the same cancel intent again before calling
     * AlarmManager.cancel.
     */
    public void stopExistsAlarm() {
        createShoutDownIntent();
        stop();
    }

    /**
     * Cancels any running countdown first, so only one timer ever calls back into this instance.
     */
    private void configureStopTimer(long duration) {
        if (timer != null) {
            timer.cancel();
        }
        timer = new SleepTimer(duration, this);
        timer.start();
    }

    public interface AlarmManagerListener {
        void onCancelAlarm();
        void onSnoozeAlarm();
        void onSnoozeTimeTick(String timeString);
    }
}
