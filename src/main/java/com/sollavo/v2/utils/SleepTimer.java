/*
 * Counts down with a one-second tick interval on top of Android's CountDownTimer. Each tick's
 * remaining milliseconds and the end of the count go to the OnTimerListener. The count begins when
 * CountDownTimer's start is called.
 */
package com.sollavo.v2.utils;

import android.os.CountDownTimer;

/**
 * A count-down that reports each second and its end to its listener.
 */
public class SleepTimer extends CountDownTimer {
    private final OnTimerListener listener;

    public SleepTimer(long duration, OnTimerListener listener) {
        super(duration, 1000);
        this.listener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        listener.onTimerTick(millisUntilFinished);
    }

    @Override
    public void onFinish() {
        listener.onTimerFinish();
    }

    public interface OnTimerListener {
        void onTimerTick(long millisRemaining);

        void onTimerFinish();
    }
}
