/*
 * Drives OguryFloatingAd on a real Robolectric activity. Setup with an ads model loads the ad,
 * showWithRecycler decides whether and when to add a floating view to the activity's content, and
 * closing that view reloads the ad. Time moves only when the paused main looper is advanced by
 * idle. The shared PreferenceSettings last-ad time, reset to zero before each test, gates shows
 * against the model's 30000 ms timeInterval. Whether an ad is on screen is found by searching the
 * content view for a TextView whose text starts with "Ad".
 */
package com.sollavo.core.ui.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ogury.core.OguryError;
import com.sollavo.AppSupport;
import com.sollavo.core.models.AdsModel;
import com.sollavo.v2.common.PreferenceSettings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The floating thumbnail ad (Ogury stand-in) and its show decision.
 */
@RunWith(RobolectricTestRunner.class)
public class OguryFloatingAdTest {

    private Activity activity;
    /**
     * Written by onAdFailedToLoad with the failure message. It stays null until a failure is
     * reported.
     */
    private String lastError;

    private final AdLifecycleCallback callback = new AdLifecycleCallback() {
        @Override
        public void onAdFailedToLoad(InterstitialAdInterface.AdType adType, int errorCode, String errMessage) {
            lastError = errMessage;
        }

        public void onAdLoaded() { }
        public void onAdDisplayed() { }
        public void onAdImpression() { }
        public void onAdClicked() { }
        public void onAdClosed() { }
        public void onError(int errorCode, String errMessage) { }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Zero puts the last ad far in the past, so the interval gate does not block a test's
        // first show.
        PreferenceSettings.getInstance().setLastAdTime(0);
    }

    /**
     * Builds a model with a top-level timeInterval of 30000 ms and an ogury object carrying
     * assetKey, adId, afterScroll and adDelay. It then idles the looper once, so work posted
     * during setup has run before a test checks isAdLoaded.
     */
    private OguryFloatingAd ad(boolean afterScroll, int delay, String id) throws Exception {
        AdsModel model = new AdsModel(new JSONObject().put("adNetwork", "ogury").put("timeInterval", 30000)
                .put("ogury", new JSONObject().put("assetKey", "key").put("adId", id)
                        .put("afterScroll", afterScroll).put("adDelay", delay)));
        OguryFloatingAd ad = new OguryFloatingAd(activity, callback);
        ad.setupWithAdsModel(model);
        idle(0);
        return ad;
    }

    private static void idle(long millis) {
        // idleFor advances the clock and runs the tasks that fall due. The following idle runs any
        // tasks those posted for the new time, without moving the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean adOnScreen() {
        // Any TextView under the content view whose text begins with "Ad" counts as the ad. With
        // no match the method returns false.
        for (TextView text : AppSupport.find(activity.findViewById(android.R.id.content), TextView.class)) {
            if (text.getText().toString().startsWith("Ad")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void shownAtOnceThenReloadedAfterClose() throws Exception {
        OguryFloatingAd ad = ad(false, 0, "ogury-id");
        assertTrue(ad.isAdLoaded());
        // With afterScroll false and zero delay, the show returns true and the view appears after
        // one idle. The show also stamps the last-ad time, which is checked next.
        assertTrue(ad.showWithRecycler(false, activity, null));
        idle(0);
        assertTrue(adOnScreen());
        assertTrue(PreferenceSettings.getInstance().getLastAdTime() > 0);

        // The first TextView found is clicked to close the ad. The close and the reload both run
        // within the 600 ms idled, before the view is checked gone and the ad reported loaded
        // again.
        View placeholder = AppSupport.find(activity.findViewById(android.R.id.content), TextView.class).get(0);
        placeholder.performClick();
        idle(600);
        assertFalse(adOnScreen());
        assertTrue(ad.isAdLoaded());
    }

    @Test
    public void emptyIdDisablesTheAd() throws Exception {
        // An empty adId leaves the ad unloaded, and a later show puts nothing on screen.
        OguryFloatingAd ad = ad(false, 0, "");
        ad.showWithRecycler(false, activity, null);
        idle(0);
        assertFalse(ad.isAdLoaded());
        assertFalse(adOnScreen());
    }

    @Test
    public void afterScrollWaitsForFingerUpOverTheList() throws Exception {
        OguryFloatingAd ad = ad(true, 0, "ogury-id");
        RecyclerView list = new RecyclerView(activity);
        // With afterScroll true and a list, the show returns false and waits. ACTION_DOWN alone
        // shows nothing; the ad appears only after ACTION_UP on the list.
        assertFalse(ad.showWithRecycler(false, activity, list));
        idle(0);
        assertFalse(adOnScreen());
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle(0);
        assertFalse(adOnScreen());
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(0);
        assertTrue(adOnScreen());
    }

    @Test
    public void afterScrollWithoutListShowsAfterTheDelay() throws Exception {
        // adDelay 5 with no list: nothing is shown at 4000 ms and the ad is visible by 5100 ms.
        // That timing is consistent with the delay being counted in seconds.
        OguryFloatingAd ad = ad(true, 5, "ogury-id");
        assertTrue(ad.showWithRecycler(false, activity, null));
        idle(4000);
        assertFalse(adOnScreen());
        idle(1100);
        assertTrue(adOnScreen());
    }

    @Test
    public void notShownBeforeTheIntervalOrOffFloatingPages() throws Exception {
        OguryFloatingAd ad = ad(false, 0, "ogury-id");
        // 10000 ms since the last ad is under the 30000 ms interval, so this show is refused.
        PreferenceSettings.getInstance().setLastAdTime(System.currentTimeMillis() - 10000);
        ad.showWithRecycler(false, activity, null);
        idle(0);
        assertFalse(adOnScreen());

        // 31000 ms is past the interval, but the page is marked unavailable, so nothing shows.
        // Marking the page available lets the same show through.
        PreferenceSettings.getInstance().setLastAdTime(System.currentTimeMillis() - 31000);
        ad.setPageAvailable(false, activity);
        ad.showWithRecycler(false, activity, null);
        idle(0);
        assertFalse(adOnScreen());

        ad.setPageAvailable(true, activity);
        ad.showWithRecycler(false, activity, null);
        idle(0);
        assertTrue(adOnScreen());
    }

    @Test
    public void errorCodesAreNamed() throws Exception {
        OguryFloatingAd ad = ad(false, 0, "ogury-id");
        // Codes 3 and 8 end the failure message with their names. Code 9 has no name and ends with
        // UNKNOWN.
        ad.onAdError(new OguryError(3));
        assertTrue(lastError, lastError.endsWith("PROFIG_NOT_SYNCED"));
        ad.onAdError(new OguryError(8));
        assertTrue(lastError, lastError.endsWith("ANOTHER_AD_ALREADY_DISPLAYED"));
        ad.onAdError(new OguryError(9));
        assertTrue(lastError, lastError.endsWith("UNKNOWN"));
    }
}
