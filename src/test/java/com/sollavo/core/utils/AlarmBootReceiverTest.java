/*
 * Simulates a reboot and checks that the boot broadcast schedules the wake-up alarm, each stored
 * reminder and the reminder checker again. reboot cancels every alarm the shadow AlarmManager
 * holds, sends ACTION_BOOT_COMPLETED and runs the main looper so the receiver's work completes.
 * AlarmTestSupport.reset runs before each test, and alarm times are built with
 * AlarmTestSupport.minute.
 */
package com.sollavo.core.utils;

import static com.sollavo.v2.utils.AlarmTestSupport.alarms;
import static com.sollavo.v2.utils.AlarmTestSupport.minute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;

import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.models.ShowReminderModel;
import com.sollavo.core.utils.reminders.RemindersListener;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.AlarmTestSupport;
import com.sollavo.v2.utils.AlarmWakeUpManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/**
 * After a reboot the alarm, the reminders and the reminder checker are set again.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmBootReceiverTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        AlarmTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** A reboot loses every alarm that was set. */
    private void reboot() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Cancelling each alarm by its PendingIntent empties the schedule, so any alarm found
            // afterwards was set by the boot handling.
            app.getSystemService(AlarmManager.class).cancel(alarm.operation);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private List<Long> alarmTimes() {
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // the checker's elapsed time last
            times.add(alarm.getType() == AlarmManager.ELAPSED_REALTIME_WAKEUP ? times.size() : 0, alarm.getTriggerAtMs());
        }
        return times;
    }

    @Test
    public void rebootSetsTheAlarmTheRemindersAndTheCheckerAgain() {
        PreferenceSettings.getInstance().writeAlarmTime(minute(0, 30));
        AlarmWakeUpManager.getInstance().setupAlarm();
        RemindersManager.getInstance().scheduleReminder(new ShowReminderModel("show-1", "News", minute(0, 120)), true);
        // Taken before the reboot and compared within 1000 ms, because the boot handling sets the
        // checker from elapsedRealtime at that later moment.
        long checker = SystemClock.elapsedRealtime() + RemindersListener.CHECK_INTERVAL;
        reboot();

        List<Long> times = alarmTimes();
        assertEquals(3, times.size());
        assertTrue(times.contains(minute(0, 30)));
        assertTrue(times.contains(minute(0, 120)));
        assertEquals(checker, times.get(2), 1000);
    }

    @Test
    public void checkerKeepsAComingTimeAndMovesAnOutdatedOneTwoMinutesAhead() {
        long now = System.currentTimeMillis();
        // A scheduler time 60 s ahead is kept, so the checker fires 60000 ms after the current
        // elapsedRealtime.
        PreferenceSettings.getInstance().setSchedulerTime(now + 60000);
        reboot();
        assertEquals(SystemClock.elapsedRealtime() + 60000, alarms().peekNextScheduledAlarm().getTriggerAtMs(), 1000);

        // A scheduler time 60 s in the past is replaced by now plus 120000 ms, both in the elapsed
        // alarm and in the stored scheduler time.
        PreferenceSettings.getInstance().setSchedulerTime(now - 60000);
        reboot();
        assertEquals(SystemClock.elapsedRealtime() + 120000, alarms().peekNextScheduledAlarm().getTriggerAtMs(), 1000);
        assertEquals(now + 120000, PreferenceSettings.getInstance().getSchedulerTime(), 1000);
    }
}
