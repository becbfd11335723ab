/*
 * Builds TopChartUserModel from JSON and checks its own-place fields, its chart users list and the
 * defaults it uses when keys are missing.
 */
package com.sollavo.core.models;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Robolectric runner supplies working org.json classes off a device.
 */
@RunWith(RobolectricTestRunner.class)
public class TopChartUserModelTest {

    @Test
    public void readsTheUsersOwnPlaceAndTheChartUsersSkippingEntriesThatAreNoObjects() throws Exception {
        // The users array holds an object, the number 7 and an empty object. The 7 is skipped, so
        // two users remain, and the empty one reads badgeLevel 0.
        TopChartUserModel model = new TopChartUserModel(new JSONObject("{\"currentLevel\":3,"
                + "\"currentLevelMessage\":\"Gold\",\"profileImage\":\"https://img/x.png\",\"userFullName\":\"Sam\","
                + "\"monthlyListeningTime\":\"2h\",\"totalListeningTime\":\"9h\",\"users\":["
                + "{\"position\":1,\"badgeLevel\":5,\"userFullName\":\"Dana\",\"totalListeningTime\":\"99h\"},7,{}]}"));
        assertEquals(3, model.getCurrentLevel());
        assertEquals("Gold", model.getCurrentLevelMessage());
        assertEquals("https://img/x.png", model.getProfileImage());
        assertEquals("Sam", model.getUserFullName());
        assertEquals("2h", model.getMonthlyListeningTime());
        assertEquals("9h", model.getTotalListeningTime());
        assertEquals(2, model.getChartUsersList().size());
        ChartUserModel first = model.getChartUsersList().get(0);
        assertEquals(1, first.getPosition());
        assertEquals(5, first.getBadgeLevel());
        assertEquals("Dana", first.getUserFullName());
        assertEquals("99h", first.getTotalListeningTime());
        assertEquals(0, model.getChartUsersList().get(1).getBadgeLevel());

        // An empty object yields defaults: 0 for numbers, "" for strings and an empty users list.
        model = new TopChartUserModel(new JSONObject("{}"));
        assertEquals(0, model.getCurrentLevel());
        assertEquals("", model.getUserFullName());
        assertTrue(model.getChartUsersList().isEmpty());
    }
}
