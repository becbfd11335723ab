package com.sollavo.v2.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.sollavo.core.models.AdsModel
import com.sollavo.core.utils.Logger
import com.nobexinc.v2.rc.R

/**
 * A native ad on AdMob's unified native ads, with the unit id of the features' advanced native ad.
 * fetchAd sends a request while requests are allowed; a loaded ad replaces the one shown, and a
 * failed request marks the view failed until an ad loads.
 */
class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    private var adsModel: AdsModel? = null
    private var nativeAd: UnifiedNativeAd? = null
    private var isLoading = false

    /**
     * Requests are sent only while this is true.
     */
    var allowAdRequest: Boolean = true

    /**
     * True after a failed request, until an ad loads.
     */
    var isAdFailed: Boolean = false
        private set

    /**
     * True once an ad has loaded.
     */
    val isAdAvailable: Boolean
        get() = nativeAd != null

    fun attachAdsModel(adsModel: AdsModel) {
        this.adsModel = adsModel
    }

    fun fetchAd() {
        val unitId = adsModel?.advancedNativeAd
        if (!allowAdRequest || unitId.isNullOrEmpty() || isLoading) {
            return
        }
        Logger.logD("$TAG: Fetch native ad")
        isLoading = true
        try {
            AdLoader.Builder(context, unitId)
                .forUnifiedNativeAd { showAd(it) }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(errorCode: Int) {
                        Logger.logD("$TAG: Native ad failed to load with error code $errorCode")
                        isLoading = false
                        isAdFailed = true
                    }
                })
                .build()
                .loadAd(AdRequest.Builder().build())
        } catch (e: Exception) {
            Logger.logE("$TAG: Native ad request failed", e)
            isLoading = false
            isAdFailed = true
        }
    }

    private fun showAd(ad: UnifiedNativeAd) {
        Logger.logD("$TAG: Native ad loaded")
        isLoading = false
        isAdFailed = false
        nativeAd?.destroy()
        nativeAd = ad

        val adView = LayoutInflater.from(context).inflate(R.layout.view_native_ad, this, false) as UnifiedNativeAdView
        adView.headlineView = adView.findViewById<TextView>(R.id.nativeAdHeadline)?.apply { text = ad.headline }
        adView.bodyView = adView.findViewById<TextView>(R.id.nativeAdBody)?.apply { text = ad.body }
        adView.callToActionView = adView.findViewById<Button>(R.id.nativeAdCallToAction)?.apply { text = ad.callToAction }
        adView.iconView = adView.findViewById<ImageView>(R.id.nativeAdIcon)?.apply { setImageDrawable(ad.icon?.drawable) }
        adView.setNativeAd(ad)

        removeAllViews()
        addView(adView)
    }

    companion object {
        const val TAG = "NativeAdView"
    }
}
