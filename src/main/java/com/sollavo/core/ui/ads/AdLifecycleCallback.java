package com.sollavo.core.ui.ads;

/**
 * Events of an ad provider, reported to whoever set the provider up.
 */
public interface AdLifecycleCallback {

    void onAdLoaded();

    /**
     * The provider of the given type could not load an ad.
     */
    void onAdFailedToLoad(InterstitialAdInterface.AdType adType, int errorCode, String errMessage);

    void onAdDisplayed();

    void onAdImpression();

    void onAdClicked();

    void onAdClosed();

    void onError(int errorCode, String errMessage);
}
