/*
 * Tests the premium podcasts screen, with the app launched against the stub server before each
 * test. premium() builds an intent with the title, list source and subscription SKU extras, and
 * open() builds and resumes the activity from any intent. One test shows that an intent with no
 * extras finishes the screen. Another shows that tapping a premium post expands the subscription
 * sheet instead of starting a screen; log in then opens registration and exit collapses the sheet.
 * The last shows that a failed refresh turns the spinner off.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.nobexinc.v2.rc.R;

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
 * The premium podcasts screen needs its extras: without them the page is invalid and closes. With
 * them it lists the posts, and a premium post asks an unpaid user to subscribe or log in.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumPodcastsActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppSupport.startServer();
        // Runs the normal app start against the server once per test, before any premium screen is
        // built.
        AppSupport.launch();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * All three extras are set; an intent without them finishes the screen at once, as
     * pageWithoutExtrasCloses shows.
     */
    private static Intent premium() {
        return new Intent(RuntimeEnvironment.getApplication(), PremiumPodcastsActivity.class)
                .putExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY, "Premium")
                .putExtra(PremiumPodcastPresenter.PREMIUM_LIST_SOURCE_KEY, "premium")
                .putExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY, "sub1");
    }

    private static Activity open(Intent intent) {
        return Robolectric.buildActivity(PremiumPodcastsActivity.class, intent).setup().get();
    }

    @Test
    public void pageWithoutExtrasCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PremiumPodcastsActivity.class);
        assertTrue(open(intent).isFinishing());
    }

    @Test
    public void premiumPostOpensTheSubscriptionSheet() throws Exception {
        Activity activity = open(premium());
        assertFalse(activity.isFinishing());
        RecyclerView list = activity.findViewById(R.id.premium_collection_list);
        // Posts load asynchronously, so waiting for a known title ensures position 0 is bound
        // before it is tapped.
        AppSupport.idleUntil(() -> AppSupport.visibleListTexts(list).contains("Interview: the full cut"));
        BottomSheetBehavior<?> sheet = BottomSheetBehavior.from(activity.findViewById(R.id.bottomPremiumSubscription));

        // The post at position 0 is expected to be premium, so tapping it should bring up the
        // subscription sheet.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppSupport.idleUntil(() -> sheet.getState() == BottomSheetBehavior.STATE_EXPANDED);
        // No activity was started, which shows the tap opened the sheet rather than the post.
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.logInButton).performClick();
        // Registration is started for a result, so it is read from the for-result queue rather
        // than from getNextStartedActivity.
        assertEquals(RegistrationActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        activity.findViewById(R.id.exitSubscription).performClick();
        AppSupport.idleUntil(() -> sheet.getState() == BottomSheetBehavior.STATE_COLLAPSED);
    }

    @Test
    public void aFailedRefreshStopsTheSpinner() throws Exception {
        // Stopping the server before the screen opens makes the refresh request fail.
        server.stop();
        PremiumPodcastsActivity activity = (PremiumPodcastsActivity) open(premium());
        SwipeRefreshLayout refresh = activity.findViewById(R.id.premiumCollectionRefresh);
        // The spinner is turned on by hand so the test can see the failure path of onRefresh turn
        // it off.
        refresh.setRefreshing(true);
        activity.onRefresh();
        AppSupport.idleUntil(() -> !refresh.isRefreshing());
    }
}
