/*
 * Stand-in for Firebase JobDispatcher (not served): schedules a JobService to run once, after a
 * delay, through Android's AlarmManager, and cancels it by its tag.
 */
package com.firebase.jobdispatcher;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class FirebaseJobDispatcher {
    private final Context context;

    public FirebaseJobDispatcher(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Runs the service's onStartJob with the tag once delayMillis have passed.
     */
    public void schedule(Class<? extends JobService> service, String tag, long delayMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis,
                pendingIntent(service, tag));
    }

    public void cancel(Class<? extends JobService> service, String tag) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent(service, tag));
    }

    private PendingIntent pendingIntent(Class<? extends JobService> service, String tag) {
        Intent intent = new Intent(context, service).setAction(tag).putExtra(JobService.EXTRA_TAG, tag);
        return PendingIntent.getService(context, tag.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
