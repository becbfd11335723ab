package com.sollavo.v2.utils;

import android.content.Context;

import com.sollavo.core.utils.Logger;
import com.nobexinc.v2.rc.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Switches the top container between the hero view and the hero ad on a timer. Each tick reports
 * the container that is on top before the switch; the listener decides what it shows (a failed ad
 * is never shown). The timer runs from construction until clearTimer or setup(false).
 */
public class HeroAdSwitcher {
    private static final String TAG = "HeroAdSwitcher";

    public enum TopContainerType {HEROVIEW, AD}

    public interface HeroAdSwitchListener {
        void onSwitch(TopContainerType type);
    }

    private final HeroAdSwitchListener listener;
    private final long interval;
    private TopContainerType topContainer = TopContainerType.HEROVIEW;
    private Timer timer;

    public HeroAdSwitcher(Context context, HeroAdSwitchListener listener) {
        this.listener = listener;
        this.interval = context.getResources().getInteger(R.integer.hero_ad_switch_interval) * 1000L;
        setup(true);
    }

    /**
     * Starts the timer, or stops it when start is false. The container on top is kept, so a
     * restart goes on from where it stopped.
     */
    public synchronized void setup(boolean start) {
        clearTimer();
        if (!start) {
            return;
        }
        Logger.logD(TAG + ": Start switch timer, every " + interval + " ms");
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                TopContainerType type = topContainer;
                topContainer = type == TopContainerType.HEROVIEW ? TopContainerType.AD : TopContainerType.HEROVIEW;
                // Runs on the timer's thread.
                listener.onSwitch(type);
            }
        }, interval, interval);
    }

    public synchronized void clearTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
