/*
 * Declares the contract the ad code uses for any interstitial provider: setup from an AdsModel,
 * load, show, cancel and state flags, with AdType naming the backing network.
 */
package com.sollavo.core.ui.ads

import android.app.Activity

import androidx.recyclerview.widget.RecyclerView

import com.sollavo.core.models.AdsModel

interface InterstitialAdInterface {

    enum class AdType {GOOGLE, FACEBOOK, OGURY}

    val adType: AdType

    val isAdLoaded: Boolean

    val isAdLoading: Boolean

    val isAdShowing: Boolean

    fun setupWithAdsModel(adsModel: AdsModel)

    fun setListener(adLoadListener: AdLifecycleCallback)

    fun showWithRecycler(isPlaying: Boolean, activity: Activity? = null, recycler: RecyclerView? = null): Boolean

    fun load()

    fun cancelAll()
}
