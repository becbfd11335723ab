package com.sollavo.core.push;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

/**
 * Helpers for what comes in while the app runs.
 */
public class GcmRegisterUtils {

    /**
     * True when the activity is on screen (started and not finishing), so a dialog may be shown.
     */
    public static boolean checkForLiveActivity(AppCompatActivity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed()
                && activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }
}
