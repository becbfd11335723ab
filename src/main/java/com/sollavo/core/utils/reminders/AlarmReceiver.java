/*
 * Every alarm broadcast lands in onReceive, which splits on the IS_REMINDER_ALARM extra. A
 * reminder is turned into a notification by notifyReminder and then removed by its SHOW_ID. Any
 * other broadcast drives the AlarmWakeUpManager singleton, which is given the context before its
 * other calls. The receiver then sets the music volume, starts playback, calls setProrogue(false),
 * arms the stop timer and tries to schedule the next alarm, and finally opens
 * AlarmSettingsActivity in ringing mode.
 */
package com.sollavo.core.utils.reminders;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.activities.AlarmSettingsActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.AlarmWakeUpManager;
import com.nobexinc.v2.rc.R;

/**
 * Fires the alarms: a show reminder (IS_REMINDER_ALARM) becomes a notification; the wake-up alarm
 * plays the station at the stored volume, starts the stop timer, sets the next repeating alarm and
 * shows the ringing alarm with stop and snooze.
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Extras carried by a reminder alarm: SHOW_ID names the reminder to remove and SHOW_TITLE the
     * text to show.
     */
    public static final String SHOW_ID = "show_id";
    public static final String SHOW_TITLE = "show_title";
    private static final String REMINDERS_CHANNEL = "reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getBooleanExtra(AlarmWakeUpManager.IS_REMINDER_ALARM, false)) {
            notifyReminder(context, intent.getStringExtra(SHOW_TITLE));
            // Removed after notifying, so RemindersListener's hourly check no longer finds and
            // reschedules this show.
            RemindersManager.getInstance().removeReminder(intent.getStringExtra(SHOW_ID));
            return;
        }
        AlarmWakeUpManager alarmManager = AlarmWakeUpManager.getInstance();
        alarmManager.setContext(context);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The stored value is used as an absolute stream index, the same one AlarmSettingsActivity
        // turns into a percentage. Flags 0 means no volume UI is shown.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, PreferenceSettings.getInstance().readAlarmVolume(), 0);
        PlaybackServiceHelper.play(context);
        alarmManager.setProrogue(false);
        alarmManager.configureStopTimer();
        // When setupNextAlarmIfNeed reports that no further alarm was set, the stored alarm flag
        // is cleared.
        if (!alarmManager.setupNextAlarmIfNeed()) {
            PreferenceSettings.getInstance().setAlarmExists(false);
        }
        // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
        context.startActivity(new Intent(context, AlarmSettingsActivity.class)
                .putExtra(AlarmSettingsActivity.IS_RINGING, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private void notifyReminder(Context context, String title) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Recreating an existing channel only updates its name, so this can run on every
            // reminder.
            manager.createNotificationChannel(new NotificationChannel(REMINDERS_CHANNEL,
                    LocaleUtils.getInstance().getString(R.string.reminders_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        String text = String.format(LocaleUtils.getInstance().getString(R.string.reminder_notification_text), title);
        // The title's hashCode is the notification id, so a second reminder with the same title
        // replaces the first one. An untitled reminder uses id 0.
        manager.notify(title == null ? 0 : title.hashCode(), new NotificationCompat.Builder(context, REMINDERS_CHANNEL)
                .setSmallIcon(R.drawable.ic_reminder)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .build());
    }
}
