/*
 * Checks which of two AdMob units showWithRecycler uses, chosen by its first argument. true picks
 * interstitialNoVideo and false picks interstitialUnitId, and neither unit is shown in place of
 * the other. The LoadedUnits shadow makes isLoaded answer from a static set of unit ids the test
 * fills, and makes show append the unit id to a static list. Both are cleared in setUp, before the
 * ad under test is built with the shared no-op callback and set up with both unit ids.
 */
package com.sollavo.core.ui.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.ads.InterstitialAd;
import com.sollavo.core.models.AdsModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Which AdMob unit an interstitial show takes. AdMob's servers can't be reached, so a shadow
 * reports the units the test names as loaded and records the shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleInterstitialAdTest.LoadedUnits.class, instrumentedPackages = "com.google.android.gms.ads.InterstitialAd")
public class GoogleInterstitialAdTest {

    @Implements(InterstitialAd.class)
    public static class LoadedUnits {
        static final Set<String> loaded = new HashSet<>();
        static final List<String> shown = new ArrayList<>();
        @RealObject
        private InterstitialAd ad;

        @Implementation
        protected boolean isLoaded() {
            // Keyed by the real object's unit id, so each InterstitialAd answers only for its own
            // unit.
            return loaded.contains(ad.getAdUnitId());
        }

        @Implementation
        protected void show() {
            // Records the show instead of displaying anything; the real show is not run.
            shown.add(ad.getAdUnitId());
        }
    }

    private GoogleInterstitialAd ad;

    @Before
    public void setUp() throws Exception {
        LoadedUnits.loaded.clear();
        LoadedUnits.shown.clear();
        ad = new GoogleInterstitialAd(RuntimeEnvironment.getApplication(), FacebookInterstitialAdTest.callback);
        ad.setupWithAdsModel(new AdsModel(new JSONObject().put("adNetwork", "adMob")
                .put("interstitialUnitId", "video-unit").put("interstitialNoVideo", "no-video-unit")));
    }

    @Test
    public void playingTakesTheNoVideoUnitElseTheVideoUnit() {
        LoadedUnits.loaded.add("video-unit");
        LoadedUnits.loaded.add("no-video-unit");
        // With both units loaded, true shows no-video-unit and false shows video-unit, giving the
        // recorded order asserted below.
        assertTrue(ad.showWithRecycler(true, null, null));
        assertTrue(ad.showWithRecycler(false, null, null));
        assertEquals(List.of("no-video-unit", "video-unit"), LoadedUnits.shown);
    }

    @Test
    public void neitherUnitStandsInForTheOther() {
        LoadedUnits.loaded.add("video-unit");
        // isAdLoaded is true with only the video unit loaded. A show with true still returns
        // false, because its no-video unit is not loaded.
        assertTrue(ad.isAdLoaded());
        assertFalse(ad.showWithRecycler(true, null, null));
        LoadedUnits.loaded.clear();
        LoadedUnits.loaded.add("no-video-unit");
        // The reverse case also fails, and the empty shown list proves show was never called on
        // either unit.
        assertFalse(ad.showWithRecycler(false, null, null));
        assertTrue(LoadedUnits.shown.isEmpty());
    }
}
