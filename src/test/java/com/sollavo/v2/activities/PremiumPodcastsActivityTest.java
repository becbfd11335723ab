package com.sollavo.v2.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.sollavo.v2.presenters.PremiumPodcastPresenter;

import com.sollavo.AppSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The premium podcasts screen needs its extras: without them the page is invalid and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumPodcastsActivityTest {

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

    private static Activity open(Intent intent) {
        return Robolectric.buildActivity(PremiumPodcastsActivity.class, intent).setup().get();
    }

    @Test
    public void pageWithoutExtrasCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PremiumPodcastsActivity.class);
        assertTrue(open(intent).isFinishing());

        intent.putExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY, "Premium")
                .putExtra(PremiumPodcastPresenter.PREMIUM_LIST_SOURCE_KEY, "podcastsPremium")
                .putExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY, "sub1");
        assertFalse(open(intent).isFinishing());
    }
}
