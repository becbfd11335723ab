package com.sollavo.core.ui.ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sollavo.core.models.AdsModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Audience Network interstitial's load guard.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookInterstitialAdTest {

    private final AdLifecycleCallback callback = new AdLifecycleCallback() {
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
        fallback.load();
        assertFalse(fallback.isAdLoading());
        fallback.setupWithAdsModel(model);
        fallback.load();
        assertTrue(fallback.isAdLoading());
        assertFalse(fallback.isAdLoaded());
    }
}
