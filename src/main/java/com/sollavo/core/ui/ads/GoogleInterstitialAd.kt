/*
 * Wraps two Google Mobile Ads interstitials: one for interstitialUnitId and one for
 * interstitialNoVideo. This object is the AdListener of both, so callbacks from either ad land in
 * the same methods and cannot be told apart. setupWithAdsModel stores the model, then creates and
 * requests each ad whose unit id is non-empty. load re-requests idle ads, and showWithRecycler
 * picks one ad by isPlaying. After any close, both ads are requested again.
 */
package com.sollavo.core.ui.ads

import android.app.Activity
import android.content.Context
import android.text.TextUtils

import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.sollavo.core.models.AdsModel
import com.sollavo.core.utils.Logger

class GoogleInterstitialAd(
    private val mContext: Context?,
    private var adLoadListener: AdLifecycleCallback,
) : AdListener(), InterstitialAdInterface {

    private var isShowing = false
    /**
     * Shown only when showWithRecycler gets isPlaying true.
     */
    private var mAdmobNoVideo: InterstitialAd? = null
    /**
     * Shown only when showWithRecycler gets isPlaying false.
     */
    private var mAdmobAd: InterstitialAd? = null
    /**
     * Held so the init methods can read the unit ids after setupWithAdsModel stores it.
     */
    private var adsModel: AdsModel? = null

    override val adType: InterstitialAdInterface.AdType
        get() = InterstitialAdInterface.AdType.GOOGLE

    override val isAdLoaded: Boolean
        get() {
            Logger.logD("$TAG:  Check Ad loaded")
            // True if either ad is loaded. For example, if the no-video ad is loaded but the video
            // ad is not, this returns true, yet showWithRecycler(false) still returns false.
            var isLoaded = false
            mAdmobAd?.let {
                if (it.isLoaded) isLoaded = true
            }

            mAdmobNoVideo?.let {
                if (it.isLoaded) isLoaded = true
            }

            return isLoaded
        }

    override val isAdLoading: Boolean
        get() {
            Logger.logD("$TAG:  Check Ad is loading")
            // Only the video ad is checked when it exists
            return (mAdmobAd ?: mAdmobNoVideo)?.isLoading ?: false
        }

    override val isAdShowing: Boolean
        get() = isShowing


    private fun initAdWithNoVideo() {
        val mInterNoVideo = adsModel?.interstitialNoVideo
        if (!TextUtils.isEmpty(mInterNoVideo)) {
            // An ad that is already loaded is kept; otherwise a new one replaces it, but only when
            // a context exists. The request below runs in both cases.
            if (mAdmobNoVideo?.isLoaded != true) {
                mContext?.let {
                    // run hands back the configured ad itself, so the field gets it with listener
                    // and unit id already set.
                    mAdmobNoVideo = InterstitialAd(mContext).run {
                        setAdListener(this@GoogleInterstitialAd)
                        adUnitId = mInterNoVideo
                        this
                    }
                    Logger.logD("$TAG: initAds(). Init AdMob interstitial ad no video")
                }
            }
            requestNoVideoAd()
        }
    }

    private fun initAdWithVideo() {
        val mInter = adsModel?.interstitialUnitId
        if (!TextUtils.isEmpty(mInter)) {
            if (mAdmobAd?.isLoaded != true) {
                mContext?.let {
                    mAdmobAd = InterstitialAd(mContext).run {
                        setAdListener(this@GoogleInterstitialAd)
                        adUnitId = mInter
                        this
                    }
                    Logger.logD("$TAG: initAds(). Init AdMob interstitial ad")
                }
            }
            requestVideoAd()
        }
    }

    /**
     * Each request skips an ad that is absent or already loading.
     */
    private fun requestAds() {
        requestVideoAd()
        requestNoVideoAd()
    }

    private fun requestNoVideoAd() {
        val adRequest = AdRequest.Builder().build()
        try {
            mAdmobNoVideo?.run {
                // Skipped while a load is in flight, so one ad never has two loads in flight at
                // once.
                if (!isLoading) {
                    loadAd(adRequest)
                    Logger.logD("$TAG: requestAdmobNoVideo(). Load ad no video")
                }
            }
        } catch (npe: Exception) {
            npe.printStackTrace()
        } catch (er: OutOfMemoryError) {
            er.printStackTrace()
        }
    }

    private fun requestVideoAd() {
        val adRequest = AdRequest.Builder().build()
        try {
            mAdmobAd?.run {
                if (!isLoading){
                    loadAd(adRequest)
                    Logger.logD("$TAG: requestAdmobInterstitial(). Load ad")
                }
            }
        } catch (npe: Exception) {
            npe.printStackTrace()
        } catch (er: OutOfMemoryError) {
            er.printStackTrace()
        }
    }

    override fun cancelAll() {
        // With both references cleared, isAdLoaded and isAdLoading read false, and load and show
        // do nothing until setupWithAdsModel runs again.
        mAdmobAd = null
        mAdmobNoVideo = null
    }

    override fun load() {
        mAdmobAd?.run {
            // Only idle ads are requested, that is, ones neither loaded nor loading.
            if (!isLoaded && !isLoading) {
                Logger.logD("$TAG:  Load Ad with video")
                requestVideoAd()
            }
        }

        mAdmobNoVideo?.run {
            if (!isLoaded && !isLoading) {
                Logger.logD("$TAG:  Load Ad without video")
                requestNoVideoAd()
            }
        }
    }

    override fun onAdClicked() {
        adLoadListener.onAdClicked()
    }

    override fun onAdClosed() {
        isShowing = false
        adLoadListener.onAdClosed()
        // Both ads are re-requested after any close so that a fresh one is ready whichever kind is
        // shown next.
        requestAds()
    }

    /**
     * Because one listener serves both ads, every failure is reported as GOOGLE with the fixed
     * message, and only the error code p0 varies.
     */
    override fun onAdFailedToLoad(p0: Int) {
        isShowing = false
        Logger.logD("$TAG: Ad Failed to load with error code $p0")
        adLoadListener.run {
            onAdFailedToLoad(
                InterstitialAdInterface.AdType.GOOGLE,
                p0,
                "Ad failed to load"
            )
        }
    }

    override fun onAdImpression() {
        Logger.logD("$TAG: On ad impression")
        adLoadListener.onAdImpression()
    }

    override fun onAdLeftApplication() {
        Logger.logD("$TAG: On ad left application")
    }

    override fun onAdLoaded() {
        adLoadListener.run {
            onAdLoaded()
        }
    }

    override fun onAdOpened() {
        isShowing = true
        adLoadListener.run {
            onAdDisplayed()
        }
    }

    override fun setListener(adLoadListener: AdLifecycleCallback) {
        this.adLoadListener = adLoadListener
    }

    override fun setupWithAdsModel(adsModel: AdsModel) {
        this.adsModel = adsModel
        initAdWithVideo()
        initAdWithNoVideo()
    }

    override fun showWithRecycler(isPlaying: Boolean, activity: Activity?, recycler: RecyclerView?): Boolean {

        // The choice is strict and there is no fallback. For example, isPlaying false with only
        // the no-video ad loaded shows nothing and returns false.
        if (!isPlaying) {
            isShowing = mAdmobAd?.run {
                var isShow = false
                if (isLoaded) {
                    show()
                    Logger.logD("$TAG: showInterstitial(). Simple AdMob interstitial ad show")
                    isShow = true
                }
                isShow
            } ?: false
        } else {
            isShowing = mAdmobNoVideo?.run {
                var isShow = false
                if (isLoaded) {
                    show()
                    Logger.logD("$TAG: showInterstitial(). NoVideo AdMob interstitial ad show")
                    isShow = true
                }
                isShow
            } ?: false
        }

        return isShowing
    }

    companion object {
        /**
         * Prefix for every log line written by this class.
         */
        const val TAG = "GOOGLE_INTERSTITIAL"
    }

}
