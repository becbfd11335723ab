/*
 * A single FirebaseJobDispatcher queues CheckService under TAG through scheduleListenerByMills.
 * Each CheckService run walks RemindersManager's reminders and then queues itself again after
 * CHECK_INTERVAL while any remain. This forms a self-renewing chain that ends by itself once the
 * list is empty, or when cancelWithTag(TAG) is called.
 */
package com.sollavo.core.utils.reminders;

import android.content.Context;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.sollavo.core.clients.RemindersManager;
import com.sollavo.core.models.ShowReminderModel;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.concurrent.TimeUnit;

/**
 * The periodic reminder check, scheduled under the tag REMINDER_LISTENER: it forgets reminders
 * whose show has started, sets the alarms of the others again and schedules the next check while
 * any remain.
 */
public class RemindersListener {
    public static final String TAG = "REMINDER_LISTENER";
    public static final long CHECK_INTERVAL = TimeUnit.HOURS.toMillis(1);
    private static RemindersListener sInstance;
    private final FirebaseJobDispatcher dispatcher;

    private RemindersListener(Context context) {
        dispatcher = new FirebaseJobDispatcher(context);
    }

    /**
     * The first context passed builds the dispatcher; later calls ignore their context.
     */
    public static RemindersListener getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RemindersListener(context);
        }
        return sInstance;
    }

    public void cancelWithTag(String tag) {
        dispatcher.cancel(CheckService.class, tag);
    }

    public void scheduleListenerByMills(long delayMillis) {
        dispatcher.schedule(CheckService.class, TAG, delayMillis);
    }

    public static class CheckService extends JobService {

        @Override
        public boolean onStartJob(JobParameters job) {
            long now = System.currentTimeMillis();
            for (ShowReminderModel reminder : RemindersManager.getInstance().getReminders()) {
                // A reminder whose start time equals now counts as started and is dropped.
                if (reminder.getStartTime() <= now) {
                    RemindersManager.getInstance().removeReminder(reminder.getShowId());
                } else {
                    RemindersManager.getInstance().scheduleReminder(reminder, false);
                }
            }
            // The list is read again after the removals, so the next check is queued only when a
            // future reminder is left.
            if (!RemindersManager.getInstance().getReminders().isEmpty()) {
                Logger.logD("REMINDER_LISTENER: next check in an hour");
                // The stored time is based on now, taken before the loop. It matches the delay
                // given to the dispatcher on the next line.
                PreferenceSettings.getInstance().setSchedulerTime(now + CHECK_INTERVAL);
                RemindersListener.getInstance(this).scheduleListenerByMills(CHECK_INTERVAL);
            }
            // false reports that the work finished on this thread with nothing left pending.
            return false;
        }

        @Override
        public boolean onStopJob(JobParameters job) {
            // A stopped check is not retried; any later check depends on the rescheduling in
            // onStartJob.
            return false;
        }
    }
}
