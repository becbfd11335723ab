/*
 * Job run by Firebase JobDispatcher that ends the sleep timer: for the "taskTimer" tag it resets
 * the saved end and tick times to 0 and stops playback. Any other tag does nothing.
 */
package com.sollavo.core.utils;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.v2.common.PreferenceSettings;

public class SleepTimerService extends JobService {

    private static final String TAG = SleepTimerService.class.getSimpleName();

    @Override
    public boolean onStartJob(JobParameters job) {
        switch (job.getTag()) {
            case "taskTimer":
                Log.d(TAG, "onStartJob has been called. Stop playing");
                PreferenceSettings.getInstance().writeEndTimerTime(0);
                PreferenceSettings.getInstance().writeTickTime(0);
                PlaybackServiceHelper.stop(this);
                break;
        }

        // Returning false tells the dispatcher the work finished inside this call, so nothing
        // stays pending.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }
}
