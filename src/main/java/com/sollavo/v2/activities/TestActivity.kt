/*
 * Exercises ads and two other screens by hand. On creation, the client's ads model, when present,
 * is attached to a NativeAdView and to an OguryFloatingAd. Two load buttons choose a size through
 * calculateSize(false or true) and then call load, the show button displays the floating ad, and
 * two more buttons start PrerollImageActivity and PremiumPodcastsActivity with fixed extras. The
 * show button's tint signals state: accent after a load is requested or the ad closes, green once
 * onAdLoaded fires.
 */
package com.sollavo.v2.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.ui.ads.AdLifecycleCallback
import com.sollavo.core.ui.ads.InterstitialAdInterface
import com.sollavo.core.ui.ads.OguryFloatingAd
import com.sollavo.v2.presenters.PremiumPodcastPresenter
import com.sollavo.v2.view.NativeAdView
import com.nobexinc.v2.rc.R

class TestActivity : TrackableActivity() {

    /**
     * Assigned in onCreate and not cleared afterwards; the safe calls cover only the nullable
     * type.
     */
    var ad: OguryFloatingAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)

        // When featureAds is null, the native ad view is neither attached nor fetched, and the
        // floating ad is still created but never given a model.
        val adsModel = SollavoDataStore.getInstance().clientFeatures.featureAds
        adsModel?.let {
            findViewById<NativeAdView>(R.id.adView).attachAdsModel(it)
            findViewById<NativeAdView>(R.id.adView).fetchAd()
        }

        ad = OguryFloatingAd(this, object : AdLifecycleCallback {
            override fun onAdClosed() {
                findViewById<Button>(R.id.showBtn).backgroundTintList =
                    ContextCompat.getColorStateList(this@TestActivity, R.color.accent)
            }

            override fun onAdLoaded() {
                findViewById<Button>(R.id.showBtn).backgroundTintList =
                    ContextCompat.getColorStateList(this@TestActivity, R.color.green)
            }

            // The remaining callbacks do nothing, so a failed load leaves the tint at accent.
            override fun onAdDisplayed() {}
            override fun onAdImpression() {}
            override fun onAdClicked() {}
            override fun onError(errorCode: Int, errMessage: String?) {}
            override fun onAdFailedToLoad(
                adType: InterstitialAdInterface.AdType,
                errorCode: Int,
                errMessage: String?
            ) {
            }
        })
        adsModel?.let {
            ad?.setupWithAdsModel(it)
        }

        // The tint is reset to accent before loading so that green reflects only the load just
        // started, set later by onAdLoaded.
        findViewById<Button>(R.id.loadBtn180).setOnClickListener {
            findViewById<Button>(R.id.showBtn).backgroundTintList =
                ContextCompat.getColorStateList(this@TestActivity, R.color.accent)
            ad?.apply {
                calculateSize(false)
                load()
            }
        }

        findViewById<Button>(R.id.loadBtn216).setOnClickListener {
            findViewById<Button>(R.id.showBtn).backgroundTintList =
                ContextCompat.getColorStateList(this@TestActivity, R.color.accent)

            ad?.apply {
                calculateSize(true)
                load()
            }
        }

        findViewById<Button>(R.id.showBtn).setOnClickListener {
            // No loaded-state check is made here; the green tint is the only hint that the ad is
            // ready.
            ad?.showWithRecycler(false, this@TestActivity, null)
        }

        findViewById<Button>(R.id.adActivityTest).setOnClickListener {
            val intent = Intent(this, PrerollImageActivity::class.java).apply {
                // Both extras use literal key strings, and the duration is passed as an Int, so
                // the receiving screen must read the same names and type.
                putExtra("PREROLL_DURATION_KEY", 10)
                putExtra("PREROLL_IMAGE_URL_KEY", "https://static.toiimg.com/thumb/72975551.cms?width=680&height=512&imgsize=881753")
            }
            startActivity(intent)
        }

        findViewById<Button>(R.id.activityTest).setOnClickListener {
            val intent = Intent(this, PremiumPodcastsActivity::class.java).apply {
                // Title and description use the presenter's key constants, unlike the literal keys
                // used for the preroll screen.
                putExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY, "TEST NAME")
                putExtra(PremiumPodcastPresenter.PREMIUM_DESCRIPTION_KEY, "TEST DESCRIPTION")
            }
            startActivity(intent)
        }
    }

    override fun getScrollView(): RecyclerView? {
        return null
    }
}
