/*
 * Drives the chart screen against a stub server. The test launches the app and opens the screen
 * through the menu entry titled "Top listeners". It waits for the user's name, then checks the
 * level message, the listening totals, the six achievement badges and the first two ranked rows.
 * tearDown stops the server that the test assigns, so it relies on the test having set it first.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.TextView;

import com.nobexinc.v2.rc.R;
import com.sollavo.AppSupport;
import com.sollavo.core.utils.LocaleUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ChartActivityTest {

    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsTheStationsChartWithTheUsersOwnPlaceAndTheBadges() throws Exception {
        server = AppSupport.startServer();
        ChartActivity chart = (ChartActivity) AppSupport.start(AppSupport.menuIntent(AppSupport.launch(), "Top listeners"));
        // Chart data arrives asynchronously, so the test waits for the name before reading any
        // other field.
        AppSupport.idleUntil(() -> "Sam Listener".equals(text(chart, R.id.chart_user_name)));

        assertEquals("Silver listener: 80 more hours to gold", text(chart, R.id.chart_level_message));
        assertTrue(text(chart, R.id.chart_total_time).contains("120h"));
        assertTrue(text(chart, R.id.chart_monthly_time).contains("20h 43m"));
        assertEquals(LocaleUtils.getInstance().getString(R.string.chart_achievement_subtitle), text(chart, R.id.chart_achievement_subtitle));
        assertEquals(6, ((ViewGroup) chart.findViewById(R.id.chart_achievements)).getChildCount());
        // The ranked list fills separately from the header, so a second wait is needed before its
        // rows can be read.
        AppSupport.idleUntil(() -> !AppSupport.visibleListTexts(chart.getWindow().getDecorView()).isEmpty());
        // Rank, name and hours come out as separate texts, so the first six entries cover the top
        // two rows.
        assertEquals(List.of("1", "Dana Night", "399h", "2", "Omar Early", "201h"),
                AppSupport.visibleListTexts(chart.getWindow().getDecorView()).subList(0, 6));
    }

    /**
     * Casts the found view to TextView, so an id that is missing or names another kind of view
     * fails here.
     */
    private static String text(ChartActivity chart, int id) {
        return ((TextView) chart.findViewById(id)).getText().toString();
    }
}
