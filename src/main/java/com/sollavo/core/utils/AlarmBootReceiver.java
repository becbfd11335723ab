/*
 * Restores scheduled work after the device boots: it re-arms the wake-up alarm when one is saved,
 * re-schedules each stored reminder, and re-arms the reminder checker from its saved time.
 */
package com.sollavo.core.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.models.ShowReminderModel;
import com.sollavo.core.utils.reminders.RemindersListener;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.AlarmWakeUpManager;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class AlarmBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Work runs only for the boot-completed action, and any other action delivered here is
        // ignored.
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)) {
            AlarmWakeUpManager.getInstance().setContext(context);
            if (PreferenceSettings.getInstance().isAlarmExists()) {
                // An empty repeat-day list takes the plain setup, while any repeat day takes the
                // after-boot variant.
                if (PreferenceSettings.getInstance().getRepeatAlarmDays().size() == 0)
                    AlarmWakeUpManager.getInstance().setupAlarm();
                else
                    AlarmWakeUpManager.getInstance().setupAlarmAfterBoot();
            }
            try {
                ArrayList<ShowReminderModel> reminders = RemindersManager.getInstance().getReminders();

                Log.d("REMINDERS", "Setup reminders, if exists, after system reboot. Reminders count = " + String.valueOf(reminders.size()));
                for (ShowReminderModel reminder : reminders) {
                    RemindersManager.getInstance().scheduleReminder(reminder, false);
                }
                // A saved scheduler time of zero means no checker is pending, so the whole checker
                // step is skipped.
                if (PreferenceSettings.getInstance().getSchedulerTime() != 0) {
                    RemindersListener scheduler = RemindersListener.getInstance(context);
                    scheduler.cancelWithTag(RemindersListener.TAG);

                    long time = PreferenceSettings.getInstance().getSchedulerTime();
                    long currentTime = System.currentTimeMillis();

                    // The delay is the time still left: a saved time 90000 ms ahead of now
                    // schedules the checker in 90000 ms.
                    if (time > currentTime) {
                        Log.d("REMINDER_LISTENER", "Re-setup the reminder checker after system rebooting at " + String.valueOf(time - currentTime) + " from now");

                        scheduler.scheduleListenerByMills(time - currentTime);
                    } else {
                        // A time already passed is replaced by now plus two minutes and saved
                        // back, and the checker runs 120000 ms from now.
                        Log.d("REMINDER_LISTENER", "Next scheduled check after system reboot is outdated. Setup new check after 2 minutes after reboot");
                        long checkTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(2);
                        PreferenceSettings.getInstance().setSchedulerTime(checkTime);

                        scheduler.scheduleListenerByMills(TimeUnit.MINUTES.toMillis(2));
                    }
                }
            } catch (NullPointerException e) {
                // A null pointer anywhere in this block skips the remaining reminder and checker
                // steps, but the alarm step above has already run.
                e.printStackTrace();
            }
        }

    }
}
