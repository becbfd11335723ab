package com.sollavo.v2.utils;

import static com.sollavo.v2.utils.AlarmTestSupport.alarms;
import static com.sollavo.v2.utils.AlarmTestSupport.minute;
import static com.sollavo.v2.utils.AlarmTestSupport.weekday;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sollavo.v2.common.PreferenceSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * AlarmWakeUpManager's choice of the day the alarm is set for.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmWakeUpManagerTest {

    @Before
    public void setUp() throws Exception {
        AlarmTestSupport.reset();
        AlarmWakeUpManager.getInstance().setContext(RuntimeEnvironment.getApplication());
    }

    private long single(long stored) {
        PreferenceSettings.getInstance().writeAlarmTime(stored);
        AlarmWakeUpManager.getInstance().setupAlarm();
        return alarms().peekNextScheduledAlarm().getTriggerAtMs();
    }

    private long repeating(long stored, Integer... days) {
        PreferenceSettings.getInstance().writeAlarmTime(stored);
        PreferenceSettings.getInstance().setRepeatAlarmDays(Arrays.asList(days));
        AlarmWakeUpManager.getInstance().setupAlarmAfterBoot();
        return alarms().peekNextScheduledAlarm().getTriggerAtMs();
    }

    @Test
    public void singleAlarmTakesItsNextTimeNeverInThePast() {
        assertEquals(minute(0, 1), single(minute(0, 1)));
        assertEquals(minute(1, 0), single(minute(0, 0)));
        // stored days ago, the device off since
        assertEquals(minute(1, 0), single(minute(-3, 0)));
    }

    @Test
    public void repeatingAlarmTakesTheNextRepeatDay() {
        // later today, today not a repeat day: the next one, round the week's end
        assertEquals(minute(6, 1), repeating(minute(0, 1), weekday(6)));
        // passed today, today a repeat day: the following repeat day
        Integer[] days = {weekday(0), weekday(3)};
        Arrays.sort(days);
        assertEquals(minute(3, 0), repeating(minute(0, 0), days));
        // passed today, the only repeat day: a week ahead
        assertEquals(minute(7, 0), repeating(minute(0, 0), weekday(0)));
    }

    @Test
    public void aSnoozedRepeatingAlarmKeepsItsTimeForTheNextRepeat() {
        // rang a minute ago, as the receiver sets the next repeat
        PreferenceSettings.getInstance().writeAlarmTime(minute(0, -1));
        PreferenceSettings.getInstance().setRepeatAlarmDays(Arrays.asList(weekday(0)));
        assertTrue(AlarmWakeUpManager.getInstance().setupNextAlarmIfNeed());
        AlarmWakeUpManager.getInstance().snoozeAlarm(false);
        // the snooze rings
        assertTrue(AlarmWakeUpManager.getInstance().setupNextAlarmIfNeed());
        assertEquals(minute(7, -1), alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }
}
