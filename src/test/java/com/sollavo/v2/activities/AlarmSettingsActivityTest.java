/*
 * Opens AlarmSettingsActivity under Robolectric, optionally flagged as ringing, and drives its
 * views and dialogs by clicks. Saving schedules the alarm in the shadow AlarmManager and removing
 * cancels it. The volume dialog stores a level out of 15 and labels it as a percent. Snoozing a
 * ringing alarm stops playback and plays again five minutes later for a fixed time. Dialogs are
 * reached through ShadowDialog.getLatestDialog after idling the looper.
 */
package com.sollavo.v2.activities;

import static com.sollavo.v2.utils.AlarmTestSupport.alarms;
import static com.sollavo.v2.utils.AlarmTestSupport.idle;
import static com.sollavo.v2.utils.AlarmTestSupport.minute;
import static com.sollavo.v2.utils.AlarmTestSupport.weekday;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.nobexinc.v2.rc.R;
import com.sollavo.core.player.PlaybackServiceHelper;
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
import java.util.Calendar;
import java.util.Collections;

/**
 * The alarm clock screen: saving and removing the alarm, and snoozing it while it rings.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmSettingsActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        AlarmTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * IS_RINGING is passed in the start intent, so the snooze tests open the screen in its ringing
     * state.
     */
    private AlarmSettingsActivity open(boolean ringing) {
        return Robolectric.buildActivity(AlarmSettingsActivity.class,
                new Intent(app, AlarmSettingsActivity.class).putExtra(AlarmSettingsActivity.IS_RINGING, ringing)).setup().get();
    }

    @Test
    public void saveSchedulesTheAlarmOnTheChosenDayAndRemoveCancelsIt() {
        AlarmSettingsActivity activity = open(false);
        // Hour and minute are read from minute(2, 0) through a Calendar, so the saved alarm can be
        // compared with that exact value.
        long expected = minute(2, 0);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(expected);
        TimePicker picker = activity.findViewById(R.id.alarmTimePicker);
        picker.setHour(at.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(at.get(Calendar.MINUTE));
        activity.findViewById(R.id.alarmRepeatDays).performClick();
        idle(Duration.ofMillis(100));
        ListView days = ShadowDialog.getLatestDialog().findViewById(R.id.days_repeat_holder);
        // List rows are indexed from zero, so weekday(2) - 1 selects the row whose day is then
        // stored as weekday(2).
        days.getChildAt(weekday(2) - 1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.repeat_dialog_positive).performClick();
        activity.findViewById(R.id.alarmSave).performClick();

        assertEquals(Collections.singletonList(weekday(2)), PreferenceSettings.getInstance().getRepeatAlarmDays());
        // The next scheduled alarm triggers at the picked time on the chosen day. Remove leaves no
        // alarm scheduled.
        assertEquals(expected, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        activity.findViewById(R.id.alarmRemove).performClick();
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void volumeDialogStoresTheLevelAndReportsThePercent() {
        AlarmSettingsActivity activity = open(false);
        activity.findViewById(R.id.alarmVolume).performClick();
        idle(Duration.ofMillis(100));
        SeekBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.volumeSeekBar);
        // The maximum is 15, so level 6 is 6/15 = 40%, the percent shown in the label.
        assertEquals(15, bar.getMax());
        bar.setProgress(6);
        ShadowDialog.getLatestDialog().findViewById(R.id.volume_dialog_positive).performClick();

        assertEquals(6, PreferenceSettings.getInstance().readAlarmVolume());
        assertEquals("Volume: 40%", ((TextView) activity.findViewById(R.id.alarmVolume)).getText().toString());
    }

    @Test
    public void snoozedSingleAlarmShowsTheCountdownAndPlaysAgainAfterFiveMinutes() {
        AlarmSettingsActivity activity = open(true);
        activity.findViewById(R.id.alarmSnooze).performClick();
        // Snoozing stops playback at once. For an alarm with no repeat days, nothing is left in
        // AlarmManager, so the replay comes from work posted on the looper.
        assertEquals(PlaybackServiceHelper.ACTION_STOP, PlaybackServiceHelper.getLastAction());
        assertNull(alarms().peekNextScheduledAlarm());
        idle(Duration.ofSeconds(2));
        assertTrue(((TextView) activity.findViewById(R.id.alarmSnoozeTimer)).getText().toString().startsWith("Snoozed"));

        // PLAY comes back after five minutes, and STOP follows 15 minutes later.
        idle(Duration.ofMinutes(5));
        assertEquals(PlaybackServiceHelper.ACTION_PLAY, PlaybackServiceHelper.getLastAction());
        idle(Duration.ofMinutes(15));
        assertEquals(PlaybackServiceHelper.ACTION_STOP, PlaybackServiceHelper.getLastAction());
    }

    @Test
    public void snoozedRepeatingAlarmRingsAgainInFiveMinutesForItsDuration() {
        // With a repeat day set, the snooze becomes an AlarmManager alarm five minutes from now,
        // checked within 2000 ms. Firing it plays, and playback stops after 15 minutes and a
        // second.
        PreferenceSettings.getInstance().setRepeatAlarmDays(Collections.singletonList(weekday(0)));
        PreferenceSettings.getInstance().writeAlarmTime(minute(0, 0));
        AlarmSettingsActivity activity = open(true);
        long now = Calendar.getInstance().getTimeInMillis();
        activity.findViewById(R.id.alarmSnooze).performClick();

        ShadowAlarmManager.ScheduledAlarm snooze = alarms().peekNextScheduledAlarm();
        assertEquals(now + 5 * 60000, snooze.getTriggerAtMs(), 2000);
        alarms().fireAlarm(snooze);
        idle(Duration.ofMillis(100));
        assertEquals(PlaybackServiceHelper.ACTION_PLAY, PlaybackServiceHelper.getLastAction());
        idle(Duration.ofMinutes(15).plusSeconds(1));
        assertEquals(PlaybackServiceHelper.ACTION_STOP, PlaybackServiceHelper.getLastAction());
    }
}
