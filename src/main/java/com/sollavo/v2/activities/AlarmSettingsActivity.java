/*
 * One screen both edits the wake-up alarm and controls it while it rings. onCreate fills the time
 * picker, repeat days, volume and duration from PreferenceSettings and registers the activity as
 * AlarmWakeUpManager's listener; onDestroy removes it again. The dialogs report back through
 * onGetDays and OnGetVolume, and the manager through onCancelAlarm, onSnoozeAlarm and
 * onSnoozeTimeTick. onClick either stores the settings and sets the alarm through saveAlarm, or
 * asks the manager to remove, stop or snooze it.
 */
package com.sollavo.v2.activities;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.sollavo.core.player.PlaybackServiceHelper;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.dialogs.RepeatDialog;
import com.sollavo.v2.dialogs.VolumeDialog;
import com.sollavo.v2.utils.AlarmWakeUpManager;
import com.nobexinc.v2.rc.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * The alarm clock: wake-up time, repeat days, volume and duration, saved into an alarm through
 * AlarmWakeUpManager or removed; opened by the ringing alarm (IS_RINGING) it offers stop and
 * snooze and shows the snooze count-down.
 */
public class AlarmSettingsActivity extends AppCompatActivity implements RepeatDialog.OnRepeatDaysListener,
        VolumeDialog.onSaveVolumeListener, AlarmWakeUpManager.AlarmManagerListener, View.OnClickListener {
    public static final String IS_RINGING = "is_alarm_ringing";
    /**
     * Duration choices in minutes. The spinner position indexes this array, and the stored
     * duration is the chosen value in milliseconds, e.g. position 1 stores 30 minutes as 1800000.
     */
    private static final int[] DURATION_MINUTES = {15, 30, 60, 120};

    private TimePicker timePicker;
    private TextView repeatDaysText;
    private TextView volumeText;
    private Spinner durationSpinner;
    private View ringingContainer;
    private TextView snoozeTimerText;
    /**
     * Used as indexes into getShortWeekdays, so each entry must be a Calendar weekday from SUNDAY
     * to SATURDAY. An empty list means a single alarm.
     */
    private ArrayList<Integer> repeatDays;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_settings);
        setTitle(LocaleUtils.getInstance().getString(R.string.alarm_settings_title));
        timePicker = findViewById(R.id.alarmTimePicker);
        repeatDaysText = findViewById(R.id.alarmRepeatDays);
        volumeText = findViewById(R.id.alarmVolume);
        durationSpinner = findViewById(R.id.alarmDuration);
        ringingContainer = findViewById(R.id.alarmRingingContainer);
        snoozeTimerText = findViewById(R.id.alarmSnoozeTimer);
        repeatDaysText.setOnClickListener(this);
        volumeText.setOnClickListener(this);
        findViewById(R.id.alarmSave).setOnClickListener(this);
        findViewById(R.id.alarmRemove).setOnClickListener(this);
        findViewById(R.id.alarmStop).setOnClickListener(this);
        findViewById(R.id.alarmSnooze).setOnClickListener(this);

        String[] durations = new String[DURATION_MINUTES.length];
        for (int i = 0; i < durations.length; i++) {
            durations[i] = DURATION_MINUTES[i] + " " + LocaleUtils.getInstance().getString(R.string.radio_text);
        }
        durationSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, durations));
        long duration = PreferenceSettings.getInstance().readAlarmDuration();
        // A stored duration matching no choice leaves the spinner on its first item, which
        // saveAlarm would then store as 15 minutes.
        for (int i = 0; i < DURATION_MINUTES.length; i++) {
            if (TimeUnit.MINUTES.toMillis(DURATION_MINUTES[i]) == duration) {
                durationSpinner.setSelection(i);
            }
        }

        long alarmTime = PreferenceSettings.getInstance().readAlarmTime();
        // 0 means no time was ever stored, so the picker keeps its default. Only hour and minute
        // are read back; the stored date is ignored.
        if (alarmTime != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(alarmTime);
            timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(calendar.get(Calendar.MINUTE));
        }
        // A copy, so the screen's edits stay local until saveAlarm stores them.
        repeatDays = new ArrayList<>(PreferenceSettings.getInstance().getRepeatAlarmDays());
        showRepeatDays();
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // The stored stream index is shown as a percentage of the music stream's maximum.
        // Multiplying before dividing keeps precision: index 5 of 15 gives 500 / 15 = 33.
        OnGetVolume(PreferenceSettings.getInstance().readAlarmVolume() * 100
                / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

        // The application context is handed over, so the singleton manager keeps no reference to
        // this activity through it.
        AlarmWakeUpManager.getInstance().setContext(getApplicationContext());
        AlarmWakeUpManager.getInstance().setListener(this);
        // Only a start with IS_RINGING true, as AlarmReceiver sends, shows the stop and snooze
        // controls.
        ringingContainer.setVisibility(getIntent().getBooleanExtra(IS_RINGING, false) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        // Clearing the listener keeps the manager's callbacks away from a destroyed activity's
        // views.
        AlarmWakeUpManager.getInstance().setListener(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.alarmRepeatDays) {
            new RepeatDialog().show(getSupportFragmentManager(), "repeat");
        } else if (id == R.id.alarmVolume) {
            VolumeDialog dialog = new VolumeDialog();
            Bundle args = new Bundle();
            args.putInt(VolumeDialog.PERCENT, PreferenceSettings.getInstance().readAlarmVolume());
            dialog.setArguments(args);
            dialog.show(getSupportFragmentManager(), "volume");
        } else if (id == R.id.alarmSave) {
            saveAlarm();
        } else if (id == R.id.alarmRemove) {
            AlarmWakeUpManager.getInstance().stopExistsAlarm();
        } else if (id == R.id.alarmStop) {
            // Stop hides the ringing controls itself, through onCancelAlarm, rather than waiting
            // for the manager to call it.
            AlarmWakeUpManager.getInstance().setProrogue(false);
            AlarmWakeUpManager.getInstance().stopAlarm();
            onCancelAlarm();
        } else if (id == R.id.alarmSnooze) {
            AlarmWakeUpManager.getInstance().stopAlarm();
            // Whether this is a single alarm comes from the repeat days on screen, which may not
            // have been saved yet.
            AlarmWakeUpManager.getInstance().snoozeAlarm(repeatDays.isEmpty());
        }
    }

    /**
     * Stores the time (today at the chosen hour and minute), the repeat days and the duration, then
     * sets the alarm: a single one never in the past, a repeating one on the next repeat day.
     */
    private void saveAlarm() {
        Calendar calendar = Calendar.getInstance();
        // The date stays today's even when the time has already passed. Seconds and milliseconds
        // are cleared so the alarm falls exactly on the minute.
        calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
        calendar.set(Calendar.MINUTE, timePicker.getMinute());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        PreferenceSettings.getInstance().writeAlarmTime(calendar.getTimeInMillis());
        PreferenceSettings.getInstance().setRepeatAlarmDays(repeatDays);
        PreferenceSettings.getInstance().writeAlarmDuration(
                TimeUnit.MINUTES.toMillis(DURATION_MINUTES[durationSpinner.getSelectedItemPosition()]));
        if (repeatDays.isEmpty()) {
            AlarmWakeUpManager.getInstance().setupAlarm();
        } else {
            AlarmWakeUpManager.getInstance().setupAlarmAfterBoot();
        }
    }

    private void showRepeatDays() {
        if (repeatDays.isEmpty()) {
            repeatDaysText.setText(LocaleUtils.getInstance().getString(R.string.alarm_repeat_never));
            return;
        }
        String[] names = new DateFormatSymbols(LocaleUtils.getInstance().getLocale()).getShortWeekdays();
        StringBuilder text = new StringBuilder();
        for (int day : repeatDays) {
            // Days are joined with ", " in list order; e.g. days 2 and 4 read "Mon, Wed" in an
            // English locale.
            text.append(text.length() == 0 ? "" : ", ").append(names[day]);
        }
        repeatDaysText.setText(text);
    }

    @Override
    public void onGetDays(ArrayList<Integer> days) {
        // The dialog's list replaces the screen's own list; it is stored only on Save.
        repeatDays = days;
        showRepeatDays();
    }

    @Override
    public void OnGetVolume(int which) {
        // which is a percentage, filled into the alarm_volume_value format.
        volumeText.setText(String.format(LocaleUtils.getInstance().getString(R.string.alarm_volume_value), which));
    }

    @Override
    public void onCancelAlarm() {
        ringingContainer.setVisibility(View.GONE);
    }

    @Override
    public void onSnoozeAlarm() {
        // When a snooze ends, the count-down text is cleared and playback starts again.
        snoozeTimerText.setText("");
        PlaybackServiceHelper.play(this);
    }

    @Override
    public void onSnoozeTimeTick(String timeString) {
        snoozeTimerText.setText(timeString);
    }
}
