/*
 * Tests the sleep timer screen with the alarm and clock control from AlarmTestSupport. setUp
 * resets that support before each activity is built. A duration is chosen in a dialog, and
 * starting the timer schedules an alarm at its end time. The countdown text then follows the
 * advanced clock. Firing the alarm starts SleepTimerService, which the test builds and runs
 * itself. It then checks that playback got a stop action and that the stored end time and
 * countdown are cleared. Cancelling clears the same state.
 */
package com.sollavo.v2.activities;

import static com.sollavo.v2.utils.AlarmTestSupport.alarms;
import static com.sollavo.v2.utils.AlarmTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.SleepTimerService;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.AlarmTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The sleep timer screen: the duration picked, the timer run to its end, and cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerActivityTest {
    private Application app;
    private SleepTimerActivity activity;

    @Before
    public void setUp() throws Exception {
        AlarmTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(SleepTimerActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the duration view to open the choice dialog, then clicks the given radio button in
     * the latest dialog. Each idle advances 100 ms, so the dialog is shown and the choice applied
     * before the caller reads the views.
     */
    private void pick(int radio) {
        activity.findViewById(R.id.sleepTimerDuration).performClick();
        idle(Duration.ofMillis(100));
        ShadowDialog.getLatestDialog().findViewById(radio).performClick();
        idle(Duration.ofMillis(100));
    }

    @Test
    public void timerCountsDownAndItsServiceStopsPlaybackAndClearsTheTimes() {
        pick(R.id.radio_15);
        assertEquals("15:00", text(R.id.sleepTimerDuration));
        // The last action is set to play first, so a later stop action can only come from the
        // service.
        PlaybackServiceHelper.setLastAction(PlaybackServiceHelper.ACTION_PLAY);
        activity.findViewById(R.id.sleepTimerStart).performClick();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The trigger time is the elapsed-realtime clock plus 15 minutes, that is 15 × 60000 =
        // 900000 ms.
        assertEquals(SystemClock.elapsedRealtime() + 15 * 60000, alarm.getTriggerAtMs());
        // After 5 of the 15 minutes the countdown reads 10:00. The remaining 10 minutes are
        // advanced before the alarm is fired.
        idle(Duration.ofMinutes(5));
        assertEquals("10:00", text(R.id.sleepTimerCountdown));

        idle(Duration.ofMinutes(10));
        // The alarm is fired explicitly, and the intent it started must name SleepTimerService.
        alarms().fireAlarm(alarm);
        Intent job = shadowOf(app).getNextStartedService();
        assertEquals(SleepTimerService.class.getName(), job.getComponent().getClassName());
        // The service is created and its start command run with flags 0 and start id 1, as after a
        // normal start.
        Robolectric.buildService(SleepTimerService.class, job).create().startCommand(0, 1);
        assertEquals(PlaybackServiceHelper.ACTION_STOP, PlaybackServiceHelper.getLastAction());
        // An end time of 0 and an empty countdown are the cleared state.
        assertEquals(0, PreferenceSettings.getInstance().readEndTimerTime());
        assertEquals("", text(R.id.sleepTimerCountdown));
    }

    @Test
    public void cancelStopsTheTimer() {
        // Starting and then cancelling, with no duration picked, must leave no scheduled alarm, an
        // end time of 0 and an empty countdown.
        activity.findViewById(R.id.sleepTimerStart).performClick();
        activity.findViewById(R.id.sleepTimerCancel).performClick();
        assertNull(alarms().peekNextScheduledAlarm());
        assertEquals(0, PreferenceSettings.getInstance().readEndTimerTime());
        assertEquals("", text(R.id.sleepTimerCountdown));
    }

    @Test
    public void customTimeIsTheHoursAndTenMinuteSteps() {
        // Hours is set to 1 and the minutes picker to 3, which counts in ten-minute steps: 1 hour
        // plus 3 × 10 minutes shows as 1:30:00.
        pick(R.id.radio_custom);
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.npHours)).setValue(1);
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.npMinutes)).setValue(3);
        ShadowDialog.getLatestDialog().findViewById(R.id.time_dialog_positive).performClick();
        assertEquals("1:30:00", text(R.id.sleepTimerDuration));
    }
}
