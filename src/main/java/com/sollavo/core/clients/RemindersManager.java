/*
 * Keeps the reminder list as one JSON array in a private preferences file, and each change rereads
 * and rewrites the whole list. scheduleReminder sets an RTC_WAKEUP alarm whose PendingIntent
 * targets AlarmReceiver with the show id and title. removeReminder cancels that alarm by building
 * the same PendingIntent again from the show id. The scheduler time in PreferenceSettings tells
 * whether the RemindersListener check is scheduled: zero means it is not. It is set when a
 * reminder is saved while it is zero, and reset when the last reminder is removed.
 */
package com.sollavo.core.clients;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sollavo.core.models.ShowReminderModel;
import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.SollavoApplication;
import com.sollavo.core.utils.reminders.AlarmReceiver;
import com.sollavo.core.utils.reminders.RemindersListener;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.AlarmWakeUpManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The show reminders the user set: stored, and each one set as an alarm at its show's start that
 * AlarmReceiver turns into a notification. While reminders exist, RemindersListener checks them
 * periodically.
 */
public class RemindersManager {
    private static final String PREFS_NAME = "show_reminders";
    private static final String KEY_REMINDERS = "reminders";
    private static RemindersManager sInstance;
    private final Context context;
    private final SharedPreferences preferences;

    private RemindersManager() {
        context = SollavoApplication.getAppContext();
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static RemindersManager getInstance() {
        if (sInstance == null) {
            sInstance = new RemindersManager();
        }
        return sInstance;
    }

    public ArrayList<ShowReminderModel> getReminders() {
        ArrayList<ShowReminderModel> reminders = new ArrayList<>();
        try {
            // A missing key reads as an empty array. An unreadable value is logged, and the list
            // holds only the reminders parsed before the error, possibly none.
            JSONArray array = new JSONArray(preferences.getString(KEY_REMINDERS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                reminders.add(new ShowReminderModel(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Logger.logE("RemindersManager: stored reminders unreadable", e);
        }
        return reminders;
    }

    public boolean hasReminder(String showId) {
        return findReminder(getReminders(), showId) != null;
    }

    /**
     * Sets the reminder's alarm; a new reminder (save) is stored too, and starts the periodic
     * check if none is scheduled.
     */
    public void scheduleReminder(ShowReminderModel reminder, boolean save) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The alarm is set even when save is false, so reminders already stored can be set again.
        // A later call for the same show id matches the same PendingIntent, so its alarm replaces
        // the earlier one.
        alarmManager.set(AlarmManager.RTC_WAKEUP, reminder.getStartTime(), pendingIntent(reminder));
        if (save) {
            ArrayList<ShowReminderModel> reminders = getReminders();
            // Each show keeps at most one reminder: an older one with the same show id is
            // replaced, not duplicated.
            ShowReminderModel old = findReminder(reminders, reminder.getShowId());
            if (old != null) {
                reminders.remove(old);
            }
            reminders.add(reminder);
            store(reminders);
            // Zero means no check is scheduled; the stored time is CHECK_INTERVAL from now, the
            // same delay that is passed to the listener.
            if (PreferenceSettings.getInstance().getSchedulerTime() == 0) {
                PreferenceSettings.getInstance().setSchedulerTime(System.currentTimeMillis() + RemindersListener.CHECK_INTERVAL);
                RemindersListener.getInstance(context).scheduleListenerByMills(RemindersListener.CHECK_INTERVAL);
            }
        }
    }

    /**
     * Cancels the reminder's alarm and forgets it; with none left, the periodic check stops too.
     */
    public void removeReminder(String showId) {
        ArrayList<ShowReminderModel> reminders = getReminders();
        ShowReminderModel reminder = findReminder(reminders, showId);
        // An unknown show id is ignored, so nothing is cancelled and the periodic check keeps
        // running.
        if (reminder == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // cancel finds the alarm because pendingIntent rebuilds the same request code and target,
        // and extras take no part in that match, so a changed title does not matter.
        alarmManager.cancel(pendingIntent(reminder));
        reminders.remove(reminder);
        store(reminders);
        if (reminders.isEmpty()) {
            RemindersListener.getInstance(context).cancelWithTag(RemindersListener.TAG);
            PreferenceSettings.getInstance().setSchedulerTime(0);
        }
    }

    /**
     * Returns the first match; scheduleReminder keeps at most one reminder per show id.
     */
    private static ShowReminderModel findReminder(ArrayList<ShowReminderModel> reminders, String showId) {
        for (ShowReminderModel reminder : reminders) {
            if (reminder.getShowId().equals(showId)) {
                return reminder;
            }
        }
        return null;
    }

    private void store(ArrayList<ShowReminderModel> reminders) {
        JSONArray array = new JSONArray();
        for (ShowReminderModel reminder : reminders) {
            array.put(reminder.toJSON());
        }
        preferences.edit().putString(KEY_REMINDERS, array.toString()).apply();
    }

    private PendingIntent pendingIntent(ShowReminderModel reminder) {
        Intent intent = new Intent(context, AlarmReceiver.class)
                .putExtra(AlarmWakeUpManager.IS_REMINDER_ALARM, true)
                .putExtra(AlarmReceiver.SHOW_ID, reminder.getShowId())
                .putExtra(AlarmReceiver.SHOW_TITLE, reminder.getTitle());
        // The request code comes from the show id, which gives each show its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one, and FLAG_IMMUTABLE stops
        // receivers from changing it.
        return PendingIntent.getBroadcast(context, reminder.getShowId().hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
