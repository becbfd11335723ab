package com.sollavo.core.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TopChartUserModelTest {

    @Test
    public void readsTheUsersOwnPlaceAndTheChartUsersSkippingEntriesThatAreNoObjects() throws Exception {
        TopChartUserModel model = new TopChartUserModel(new JSONObject("{\"currentLevel\":3,"
                + "\"currentLevelMessage\":\"Gold\",\"profileImage\":\"https://img/x.png\",\"userFullName\":\"Sam\","
                + "\"monthlyListeningTime\":\"2h\",\"totalListeningTime\":\"9h\",\"users\":["
                + "{\"position\":1,\"badgeLevel\":5,\"userFullName\":\"Dana\",\"profileImage\":\"\",\"totalListeningTime\":\"99h\"},"
                + "7,{\"position\":2,\"badgeLevel\":3,\"userFullName\":\"Sam\",\"totalListeningTime\":\"9h\"}]}"));
        assertEquals(3, model.getCurrentLevel());
        assertEquals("Gold", model.getCurrentLevelMessage());
        assertEquals("https://img/x.png", model.getProfileImage());
        assertEquals("Sam", model.getUserFullName());
        assertEquals("2h", model.getMonthlyListeningTime());
        assertEquals("9h", model.getTotalListeningTime());
        assertEquals(2, model.getChartUsersList().size());
        ChartUserModel second = model.getChartUsersList().get(1);
        assertEquals(2, second.getPosition());
        assertEquals(3, second.getBadgeLevel());
        assertEquals("Sam", second.getUserFullName());
        assertEquals("9h", second.getTotalListeningTime());
    }

    @Test
    public void missingValuesGiveLevelNoneEmptyTextsAndAnEmptyList() throws Exception {
        TopChartUserModel model = new TopChartUserModel(new JSONObject("{}"));
        assertEquals(0, model.getCurrentLevel());
        assertEquals("", model.getUserFullName());
        assertEquals("", model.getCurrentLevelMessage());
        assertTrue(model.getChartUsersList().isEmpty());
    }
}
