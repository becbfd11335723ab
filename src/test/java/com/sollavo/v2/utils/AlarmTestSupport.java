/*
 * Shared setup for the alarm, reminder and sleep timer tests. reset() must run before each test:
 * it nulls three sInstance singletons by reflection, sets the clock and marks playback stopped.
 * The other helpers read the shadow AlarmManager, compute minute-aligned times and weekdays
 * relative to now, and advance the main looper.
 */
package com.sollavo.v2.utils;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.reminders.RemindersListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

/**
 * What the alarm, reminder and sleep timer tests share: fresh singletons (they keep the previous
 * test's context), and Robolectric's clock set to the real time, which Calendar reads.
 */
public class AlarmTestSupport {

    public static void reset() throws Exception {
        // Each of these classes keeps a static sInstance; nulling it makes the next getInstance
        // build a new one.
        for (Class<?> type : new Class<?>[]{AlarmWakeUpManager.class, RemindersManager.class, RemindersListener.class}) {
            Field instance = type.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        SystemClock.setCurrentTimeMillis(Calendar.getInstance().getTimeInMillis());
        // Each test starts with playback stopped.
        PlaybackServiceHelper.setLastAction(PlaybackServiceHelper.ACTION_STOP);
    }

    public static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** This minute (seconds cleared), moved by the given days and minutes. */
    public static long minute(int days, int minutes) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Days are added before minutes, so minute(1, -1) is one minute before this minute
        // tomorrow.
        calendar.add(Calendar.DAY_OF_YEAR, days);
        calendar.add(Calendar.MINUTE, minutes);
        return calendar.getTimeInMillis();
    }

    /**
     * Calendar's day of week, 1 for Sunday through 7 for Saturday, of the date the given days from
     * today. For example, weekday(0) is today's.
     */
    public static int weekday(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    public static void idle(Duration duration) {
        // Runs the main-looper tasks due within the duration, advancing the clock by it.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
