/*
 * Wraps one Facebook Audience Network interstitial behind InterstitialAdInterface and also serves
 * as its listener, so SDK callbacks update the loading and showing flags and are passed on to the
 * AdLifecycleCallback. setupWithAdsModel must run first because it creates the ad and its load
 * config; until then load and showWithRecycler find no ad and do nothing. After a dismissal the
 * same ad is requested again, so one instance cycles through load, show and reload until cancelAll
 * destroys it.
 */
package com.sollavo.core.ui.ads

import android.app.Activity
import android.content.Context

import androidx.recyclerview.widget.RecyclerView

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdSettings
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.sollavo.core.models.AdsModel
import com.sollavo.core.utils.Logger

class FacebookInterstitialAd(
    private val mContext: Context?,
    private var adLoadListener: AdLifecycleCallback,
    private val mIsFallback: Boolean = false,
) : InterstitialAdInterface, InterstitialAdListener {

    private var mFacebookAd: InterstitialAd? = null
    /**
     * Built in setupWithAdsModel with this object as listener and reused by every load request.
     */
    private var loadAdConfig: InterstitialAd.InterstitialLoadAdConfig? = null

    private var isShowing = false
    /**
     * Set true only when load or a dismissal issues a request; cleared on load, error or
     * cancelAll.
     */
    private var isLoading = false

    override val adType: InterstitialAdInterface.AdType
        get() = InterstitialAdInterface.AdType.FACEBOOK

    override val isAdLoaded: Boolean
        get() = mFacebookAd?.run { isAdLoaded && !isAdInvalidated } ?: false

    override val isAdLoading: Boolean
        get() = isLoading

    override val isAdShowing: Boolean
        get() = isShowing


    private fun requestFacebookInterstitial() {
        try {
            AdSettings.addTestDevice("TEST_DEVICE_HASH")
            mFacebookAd!!.loadAd(loadAdConfig)
            Logger.logD("AdsManager: requestFacebookInterstitial(). Load Facebook ad")
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    override fun cancelAll() {
        mFacebookAd?.run {
            destroy()
            Logger.logD("AdsManager.destroy(). Destroy facebook ad")
        }
        // With the reference cleared, isAdLoaded, load and showWithRecycler all treat the instance
        // as empty until setupWithAdsModel runs again.
        mFacebookAd = null
        isLoading = false
    }

    override fun load() {
        // The result is true only when a request was actually sent. A valid loaded ad gives false
        // with no request, and no ad at all also gives false.
        isLoading = mFacebookAd?.let {
            if (!it.isAdLoaded || it.isAdInvalidated) {
                requestFacebookInterstitial()
                true
            } else {
                false
            }
        } ?: false
    }

    override fun onAdClicked(p0: Ad?) {
        adLoadListener.onAdClicked()
    }

    override fun onAdLoaded(p0: Ad?) {
        isLoading = false
        adLoadListener.onAdLoaded()
    }

    override fun onError(p0: Ad?, p1: AdError?) {
        isShowing = false
        isLoading = false
        adLoadListener.run {
            onAdFailedToLoad(
                InterstitialAdInterface.AdType.FACEBOOK,
                p1?.errorCode!!,
                p1.errorMessage
            )
        }
    }

    override fun onInterstitialDismissed(p0: Ad?) {
        isShowing = false
        adLoadListener.onAdClosed()
        // The next ad is requested right after dismissal so one is ready for the next show.
        isLoading = true
        requestFacebookInterstitial()
    }

    override fun onInterstitialDisplayed(p0: Ad?) {
        isShowing = true
        adLoadListener.onAdDisplayed()
    }

    override fun onLoggingImpression(p0: Ad?) {
        adLoadListener.onAdImpression()
    }

    override fun setListener(adLoadListener: AdLifecycleCallback) {
        this.adLoadListener = adLoadListener
    }

    override fun setupWithAdsModel(adsModel: AdsModel) {
        // A fallback instance uses the dedicated Facebook unit id
        val mInterId =
            if (mIsFallback) adsModel.facebookInterstitialAd else adsModel.interstitialUnitId

        // A ready ad is kept: calling setup again then does nothing, even if the unit id differs.
        if (mFacebookAd?.isAdLoaded == true) return

        mContext?.let {
            // An earlier ad that is still loading or failed is let go first.
            mFacebookAd?.destroy()
            mFacebookAd = InterstitialAd(mContext, mInterId)
            loadAdConfig =
                mFacebookAd?.buildLoadAdConfig()?.withAdListener(this)?.build()

            Logger.logD("AdsManager.initAds(). Init Facebook interstitial ad")
            // A newly built ad is not loaded yet, so it is requested at once.
            if (!mFacebookAd!!.isAdLoaded) {
                requestFacebookInterstitial()
            }
        }
    }

    override fun showWithRecycler(isPlaying: Boolean, activity: Activity?, recycler: RecyclerView?): Boolean {
        // isShowing takes the result of show(); onInterstitialDisplayed sets it again and
        // dismissal clears it.
        isShowing = mFacebookAd?.run {
            if (isAdLoaded && !isAdInvalidated) {
                show()
            } else {
                false
            }
        } ?: false

        return isShowing
    }
}
