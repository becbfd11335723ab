/*
 * Checks ChatActivityModel.updateName, which stores the given name with an underscore and a number
 * from 1 to 100, and sets the default avatar only when no logo is stored; the listener does
 * nothing, because results are read from PreferenceSettings.
 */
package com.sollavo.v2.models.mvp;

import static org.junit.Assert.*;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.presenters.ChatActivityPresenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityModelTest {

    private ChatActivityModel model;

    @Before
    public void setUp() {
        // The station is set before the model is built.
        SollavoDataStore.getInstance().setCurrentStationId("station-a");
        model = new ChatActivityModel(new ChatActivityPresenter.ChatActivityListener() {
            public void dataLoaded() { }
            public void failedToLoadData() { }
            public void userAuthorised(String userName) { }
            public void userNotExists() { }
        });
    }

    @Test
    public void updateNameAddsASuffixFromOneToAHundredAndTheDefaultAvatarOnlyWhenNoneIsStored() {
        Set<Integer> suffixes = new HashSet<>();
        // 2000 calls make seeing both 1 and 100 near certain: if all 100 values are equally
        // likely, missing a given one has probability 0.99^2000, about 2e-9.
        for (int i = 0; i < 2000; i++) {
            model.updateName("sam");
            String name = PreferenceSettings.getInstance().getUserName();
            assertTrue(name, name.startsWith("sam_"));
            // substring(4) drops "sam_"; anything but a number after it fails the parse.
            suffixes.add(Integer.parseInt(name.substring(4)));
        }
        assertTrue(suffixes.contains(1) && suffixes.contains(100));
        assertTrue(suffixes.stream().allMatch(s -> s >= 1 && s <= 100));
        assertEquals("default_avatar", PreferenceSettings.getInstance().getUserLogo());

        // A stored logo survives a later updateName, and a stored name makes isUserNameExists
        // true.
        PreferenceSettings.getInstance().setUserLogo("custom_avatar");
        model.updateName("lee");
        assertEquals("custom_avatar", PreferenceSettings.getInstance().getUserLogo());
        assertTrue(model.isUserNameExists());
    }
}
