/*
 * Checks the Audience Network interstitial wrapper. load does nothing until an ads model has been
 * applied, and the fallback flag decides which unit id from the model the SDK's InterstitialAd is
 * built with. The Placements shadow intercepts the SDK constructor, appends each placement id to a
 * static list, then runs the real constructor, so a test can read the ids in creation order. The
 * no-op callback is also used by GoogleInterstitialAdTest.
 */
package com.sollavo.core.ui.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.facebook.ads.InterstitialAd;
import com.sollavo.core.models.AdsModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The Audience Network interstitial's load guard and its unit. Without its dex the SDK keeps no
 * placement id, so a shadow records the ids the interstitials are created with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FacebookInterstitialAdTest.Placements.class, instrumentedPackages = "com.facebook.ads.InterstitialAd")
public class FacebookInterstitialAdTest {

    @Implements(InterstitialAd.class)
    public static class Placements {
        /**
         * Static, so it is kept across shadow instances and across tests. A test that asserts on
         * it must clear it first. Entries are in the order the constructors ran.
         */
        static final List<String> created = new ArrayList<>();
        @RealObject
        private InterstitialAd ad;

        @Implementation
        protected void __constructor__(Context context, String placementId) {
            // The id is recorded before the real constructor runs, so it stays in the list even if
            // that constructor throws.
            created.add(placementId);
            // Runs the real two-argument constructor on the same object. Shadowing __constructor__
            // replaces the real one, so without this call the ad would never be initialised.
            Shadow.invokeConstructor(InterstitialAd.class, ad, ClassParameter.from(Context.class, context),
                    ClassParameter.from(String.class, placementId));
        }
    }

    /** A listener that ignores every event, for the ad tests that only look at the ad. */
    static final AdLifecycleCallback callback = new AdLifecycleCallback() {
        public void onAdLoaded() { }
        public void onAdFailedToLoad(InterstitialAdInterface.AdType adType, int errorCode, String errMessage) { }
        public void onAdDisplayed() { }
        public void onAdImpression() { }
        public void onAdClicked() { }
        public void onAdClosed() { }
        public void onError(int errorCode, String errMessage) { }
    };

    @Test
    public void loadsOnlyOnceTheAdExists() throws Exception {
        AdsModel model = new AdsModel(new JSONObject().put("adNetwork", "facebook")
                .put("interstitialUnitId", "inter-main").put("facebookInterstitialAd", "fb-fallback"));

        FacebookInterstitialAd fallback = new FacebookInterstitialAd(RuntimeEnvironment.getApplication(), callback, true);
        // No InterstitialAd exists before setupWithAdsModel, so this load starts nothing and
        // isAdLoading stays false.
        fallback.load();
        assertFalse(fallback.isAdLoading());
        fallback.setupWithAdsModel(model);
        fallback.load();
        // After setup the load is in progress. Nothing has completed it by the time of these
        // checks, so isAdLoaded is still false.
        assertTrue(fallback.isAdLoading());
        assertFalse(fallback.isAdLoaded());
    }

    @Test
    public void theFallbackTakesTheAudienceNetworkUnit() throws Exception {
        AdsModel model = new AdsModel(new JSONObject().put("interstitialUnitId", "inter-main").put("facebookInterstitialAd", "fb-fallback"));
        // Cleared because the list is static and loadsOnlyOnceTheAdExists also creates ads.
        Placements.created.clear();
        // A true flag takes facebookInterstitialAd (fb-fallback) and false takes
        // interstitialUnitId (inter-main), which gives the order asserted below.
        new FacebookInterstitialAd(RuntimeEnvironment.getApplication(), callback, true).setupWithAdsModel(model);
        new FacebookInterstitialAd(RuntimeEnvironment.getApplication(), callback, false).setupWithAdsModel(model);
        assertEquals(List.of("fb-fallback", "inter-main"), Placements.created);
    }
}
