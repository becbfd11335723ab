/*
 * Fires scheduled alarms through the shadow AlarmManager and checks what the receivers do. The
 * wake-up alarm starts PlaybackService with ACTION_PLAY, sets the music volume, starts an activity
 * flagged IS_RINGING, schedules its next repeat and stops playback once its duration has passed. A
 * show reminder posts a notification and removes itself. The looper is advanced with idle, so the
 * playback timer runs on simulated time.
 */
package com.sollavo.core.utils.reminders;

import static com.sollavo.v2.utils.AlarmTestSupport.alarms;
import static com.sollavo.v2.utils.AlarmTestSupport.idle;
import static com.sollavo.v2.utils.AlarmTestSupport.minute;
import static com.sollavo.v2.utils.AlarmTestSupport.weekday;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.models.ShowReminderModel;
import com.sollavo.core.player.PlaybackService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.v2.activities.AlarmSettingsActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.AlarmTestSupport;
import com.sollavo.v2.utils.AlarmWakeUpManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * The alarms firing: the wake-up alarm plays the station, and a show reminder notifies.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        AlarmTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void wakeUpAlarmPlaysAtItsVolumeStopsAfterItsDurationAndSetsTheNextOne() {
        PreferenceSettings.getInstance().writeAlarmVolume(5);
        PreferenceSettings.getInstance().writeAlarmDuration(TimeUnit.MINUTES.toMillis(30));
        PreferenceSettings.getInstance().writeAlarmTime(minute(0, 1));
        PreferenceSettings.getInstance().setRepeatAlarmDays(Collections.singletonList(weekday(0)));
        // Schedules from the stored settings just written. The first trigger is minute(0, 1),
        // matching the written alarm time.
        AlarmWakeUpManager.getInstance().setupAlarmAfterBoot();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(minute(0, 1), alarm.getTriggerAtMs());

        alarms().fireAlarm(alarm);
        idle(Duration.ofMillis(100));
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(PlaybackService.class.getName(), play.getComponent().getClassName());
        assertEquals(PlaybackServiceHelper.ACTION_PLAY, play.getAction());
        // The volume of 5 written above becomes the STREAM_MUSIC level.
        assertEquals(5, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra(AlarmSettingsActivity.IS_RINGING, false));
        // With weekday(0) as the only repeat day, firing reschedules the alarm at once to
        // minute(7, 1).
        assertEquals(minute(7, 1), alarms().peekNextScheduledAlarm().getTriggerAtMs());

        // The duration is 30 minutes. At 29 minutes the last action is still PLAY, and once 30
        // minutes and a second have passed it is STOP.
        idle(Duration.ofMinutes(29));
        assertEquals(PlaybackServiceHelper.ACTION_PLAY, PlaybackServiceHelper.getLastAction());
        idle(Duration.ofMinutes(1).plusSeconds(1));
        assertEquals(PlaybackServiceHelper.ACTION_STOP, PlaybackServiceHelper.getLastAction());
    }

    @Test
    public void showReminderNotifiesAtTheShowsStart() {
        long start = minute(0, 90);
        RemindersManager.getInstance().scheduleReminder(new ShowReminderModel("show-7", "Morning Talk", start), true);
        ShadowAlarmManager.ScheduledAlarm reminder = null;
        String checker = null;
        // The alarm that triggers exactly at the show start is the reminder. Any other alarm is
        // taken as the checker, whose intent action must be RemindersListener.TAG.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() == start) {
                reminder = alarm;
            } else {
                checker = shadowOf(alarm.operation).getSavedIntent().getAction();
            }
        }
        assertEquals(RemindersListener.TAG, checker);

        alarms().fireAlarm(reminder);
        idle(Duration.ofMillis(100));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification carries the show title and a "starting now" text. The
        // reminder is dropped once it has fired.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Morning Talk", shadowOf(notification).getContentTitle().toString());
        assertEquals("Morning Talk is starting now", shadowOf(notification).getContentText().toString());
        assertFalse(RemindersManager.getInstance().hasReminder("show-7"));
    }
}
