/*
 * Reads the battery level from the sticky ACTION_BATTERY_CHANGED broadcast; passing a null
 * receiver returns the last broadcast without registering a receiver.
 */
package com.garnovik.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class DataProviderUtils {

    /**
     * The battery level from the sticky battery broadcast, as "85%"; "0%" when there is none.
     */
    public static String getBatteryPercentage(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return "0%";
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer division scales the level to a percent, so level 170 of scale 200 gives 85%; a
        // scale that is zero or less leaves the raw level.
        return (scale > 0 ? level * 100 / scale : level) + "%";
    }
}
