package com.sollavo.v2.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.sollavo.core.utils.DateHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.SleepTimerService;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.dialogs.SleepTimerDialog;
import com.sollavo.v2.dialogs.TimerDurationDialog;
import com.sollavo.v2.utils.SleepTimer;
import com.nobexinc.v2.rc.R;

import java.util.concurrent.TimeUnit;

/**
 * The sleep timer: a duration picked from TimerDurationDialog (or SleepTimerDialog for custom),
 * a count-down on screen, and SleepTimerService run for the tag taskTimer when it ends, which stops
 * playback; cancel stops it all.
 */
public class SleepTimerActivity extends AppCompatActivity implements TimerDurationDialog.OnGetItemListener,
        SleepTimerDialog.OnTimeSelectedListener, SleepTimer.OnTimerListener, View.OnClickListener {
    static final String TIMER_TAG = "taskTimer";
    private static final String TIMER_DURATION_KEY = "timer_duration";

    private TextView durationText;
    private TextView countdownText;
    private int durationId = R.id.radio_30;
    private long duration = TimeUnit.MINUTES.toMillis(30);
    private SleepTimer countdown;
    private FirebaseJobDispatcher dispatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_timer);
        setTitle(LocaleUtils.getInstance().getString(R.string.sleep_timer_title));
        dispatcher = new FirebaseJobDispatcher(this);
        durationText = findViewById(R.id.sleepTimerDuration);
        countdownText = findViewById(R.id.sleepTimerCountdown);
        durationText.setOnClickListener(this);
        findViewById(R.id.sleepTimerStart).setOnClickListener(this);
        findViewById(R.id.sleepTimerCancel).setOnClickListener(this);
        showDuration();
    }

    @Override
    protected void onResume() {
        super.onResume();
        long remaining = PreferenceSettings.getInstance().readEndTimerTime() - System.currentTimeMillis();
        if (remaining > 0) {
            startCountdown(remaining);
        }
    }

    @Override
    protected void onPause() {
        stopCountdown();
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.sleepTimerDuration) {
            TimerDurationDialog dialog = new TimerDurationDialog();
            Bundle args = new Bundle();
            args.putInt(TIMER_DURATION_KEY, durationId);
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), TIMER_DURATION_KEY);
        } else if (id == R.id.sleepTimerStart) {
            PreferenceSettings.getInstance().writeEndTimerTime(System.currentTimeMillis() + duration);
            PreferenceSettings.getInstance().writeTickTime(duration);
            dispatcher.schedule(SleepTimerService.class, TIMER_TAG, duration);
            startCountdown(duration);
        } else if (id == R.id.sleepTimerCancel) {
            dispatcher.cancel(SleepTimerService.class, TIMER_TAG);
            PreferenceSettings.getInstance().writeEndTimerTime(0);
            PreferenceSettings.getInstance().writeTickTime(0);
            stopCountdown();
            countdownText.setText("");
        }
    }

    /**
     * The preset buttons give their minutes; custom opens the hours and minutes picker.
     */
    @Override
    public void onGetItem(int amount) {
        durationId = amount;
        if (amount == R.id.radio_custom) {
            new SleepTimerDialog(this, this).start();
            return;
        }
        int minutes = amount == R.id.radio_15 ? 15 : amount == R.id.radio_30 ? 30 : amount == R.id.radio_45 ? 45
                : amount == R.id.radio_60 ? 60 : amount == R.id.radio_90 ? 90 : 120;
        duration = TimeUnit.MINUTES.toMillis(minutes);
        showDuration();
    }

    @Override
    public void onTimeSelected(long timeMs) {
        duration = timeMs;
        showDuration();
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onTimerTick(long millisRemaining) {
        countdownText.setText(DateHelper.formatMillisToString(millisRemaining));
    }

    @Override
    public void onTimerFinish() {
        countdownText.setText("");
    }

    private void showDuration() {
        durationText.setText(DateHelper.formatMillisToString(duration));
    }

    private void startCountdown(long remaining) {
        stopCountdown();
        countdown = new SleepTimer(remaining, this);
        countdown.start();
    }

    private void stopCountdown() {
        if (countdown != null) {
            countdown.cancel();
            countdown = null;
        }
    }
}
