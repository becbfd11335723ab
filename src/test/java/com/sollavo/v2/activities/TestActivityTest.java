/*
 * Checks where the two buttons of TestActivity lead by reading the intent each click starts. One
 * opens PrerollImageActivity with a duration extra of 10. The other opens PremiumPodcastsActivity
 * with the title TEST NAME. setUp starts the stub server and launches the app before the screen is
 * built, and tearDown stops the server.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.nobexinc.v2.rc.R;
import com.sollavo.AppSupport;
import com.sollavo.v2.presenters.PremiumPodcastPresenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The ad test screen's buttons open the preroll image and the premium podcasts screens.
 */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppSupport.startServer();
        AppSupport.launch();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void buttonsOpenPrerollAndPremiumScreens() {
        Activity activity = Robolectric.buildActivity(TestActivity.class).setup().get();

        activity.findViewById(R.id.adActivityTest).performClick();
        // getNextStartedActivity hands out started intents in order, so each is read right after
        // its own click.
        Intent preroll = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrerollImageActivity.class.getName(), preroll.getComponent().getClassName());
        assertEquals(10, preroll.getIntExtra(PrerollImageActivity.PREROLL_DURATION_KEY, 0));

        activity.findViewById(R.id.activityTest).performClick();
        Intent premium = shadowOf(activity).getNextStartedActivity();
        assertEquals(PremiumPodcastsActivity.class.getName(), premium.getComponent().getClassName());
        assertEquals("TEST NAME", premium.getStringExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY));
    }
}
