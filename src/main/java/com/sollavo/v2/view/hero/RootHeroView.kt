package com.sollavo.v2.view.hero

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.cardview.widget.CardView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.utils.Logger
import com.sollavo.v2.utils.HeroAdSwitcher
import com.sollavo.v2.view.NativeAdView
import com.nobexinc.v2.rc.R

/**
 * Root hero view container. This class must be extended by your hero view declared in
 * your layout xml files.
 */
abstract class RootHeroView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), LifecycleObserver {

    /**
     * The hero container view.
     */
    internal var heroContainer: View? = null

    /**
     * The sollavo hero ad.
     */
    internal var heroAd: NativeAdView? = null

    /**
     * Flag to hide or display the ad view
     */
    var isAdAvailable: Boolean = true
        set(value) {
            // Setting this to false stops the timer and blocks requests. Setting it back to true
            // does not restart either.
            field = value
            if (!value) {
                switcher?.apply {
                    clearTimer()
                    // This assumes the ad view exists whenever a switcher exists.
                    heroAd!!.allowAdRequest = false
                }
            }
        }

    /**
     * The switcher.
     */
    var switcher: HeroAdSwitcher? = null


    /**
     * The abstract hooks run from this constructor, before subclass property initializers, so
     * implementations must not rely on subclass fields being set yet.
     */
    init {
        dataFromAttributeSet(context, attrs)
        initView(context)
    }

    /**
     * Inits the view.
     */
    private fun initView(context: Context) {
        // The layout is inflated first because every findViewById below depends on it. In the
        // layout editor the method stops here, so the preview never touches the data store or the
        // ad.
        LayoutInflater.from(context).inflate(layoutID(), this, true)
        if (isInEditMode) {
            return
        }
        heroAd = findViewById(R.id.heroAd)
        SollavoDataStore.getInstance().clientFeatures?.apply {
            featureAds?.apply {
                heroAd?.attachAdsModel(this)
            }
        }

        heroContainer = findViewById(R.id.heroContainer)
        findViews(context)
        setupAdSwitcher()
    }

    fun removeCornerRadius() {
        if (heroContainer is CardView) {
            (heroContainer as CardView).radius = 0F
        }
    }

    private fun setupAdSwitcher() {
        // The switcher is created only after a 5000 ms delay. Until then it is null and the
        // lifecycle timer methods do nothing.
        val handler = Handler()
        handler.postDelayed({
            // The switcher is created only when both this view and the ad report an ad as
            // available. If either is false at that moment, no switching ever starts.
            if (isAdAvailable && heroAd!!.isAdAvailable) {
                switcher = HeroAdSwitcher(context, object : HeroAdSwitcher.HeroAdSwitchListener {
                    override fun onSwitch(type: HeroAdSwitcher.TopContainerType) {
                        // Visibility changes are posted to the main looper, so they run on the UI
                        // thread whatever thread delivers the callback.
                        Handler(Looper.getMainLooper()).post {
                            when (type) {
                                HeroAdSwitcher.TopContainerType.HEROVIEW -> {
                                    Logger.logD("RootHeroView: switch to display an ad")
                                    // An ad that failed is never shown, so the hero content stays
                                    // visible.
                                    if (heroAd != null && !heroAd!!.isAdFailed) {
                                        heroAd!!.visibility = View.VISIBLE
                                        heroContainer?.visibility = View.INVISIBLE
                                    }
                                }
                                HeroAdSwitcher.TopContainerType.AD -> {
                                    Logger.logD("RootHeroView: switch to display a HeroView")
                                    if (heroAd != null) {
                                        heroAd!!.visibility = View.GONE
                                        // The next ad is fetched while the ad view is hidden,
                                        // ready for the next switch.
                                        heroAd!!.fetchAd()
                                    }
                                    heroContainer?.visibility = View.VISIBLE
                                }
                            }
                        }
                    }
                })
            }
        }, 5000L)
    }

    /**
     * Extracts view attributes provided in the xml file
     *
     * @param context
     * @param attrs
     */
    abstract fun dataFromAttributeSet(context: Context, attrs: AttributeSet?)

    /**
     * Finds the desired views per subclass implementation
     *
     * @param context
     */
    abstract fun findViews(context: Context)

    /**
     * Gets the layout identifier.
     *
     * @return the layout identifier
     */
    abstract fun layoutID(): Int

    /**
     * Allows or blocks ad requests of the hero ad and fetches an ad.
     *
     * @param allowAdRequest
     */
    fun setAllowAdRequest(allowAdRequest: Boolean) {
        heroAd?.apply {
            // Requests are allowed only when the caller allows them and the ad is enabled, but
            // fetchAd is still called either way.
            this.allowAdRequest = allowAdRequest && this@RootHeroView.isAdAvailable
            fetchAd()
        }
    }

    /**
     * Sets the top margin of the hero ad in pixel.
     *
     * @param margin
     */
    fun setTopMargin(margin: Int) {
        if (isAdAvailable && heroAd != null) {
            // This cast requires the ad view's parent to be a RelativeLayout. Any other parent
            // makes it throw.
            val param = heroAd!!.layoutParams as RelativeLayout.LayoutParams
            param.topMargin = margin
            heroAd!!.layoutParams = param
        }
    }

    /**
     * Clear switch timer.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    open fun clearSwitchTimer() {
        // Requests are blocked before the timer is cleared, so no ad is fetched during teardown.
        if (isAdAvailable && switcher != null) {
            heroAd!!.allowAdRequest = false
            switcher?.clearTimer()
        }
    }

    /**
     * Start switch the ad view and the hero view if available
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    open fun startSwitchTimer() {
        // Requests are re-enabled before the switcher restarts, so the first switch can fetch an
        // ad.
        if (isAdAvailable && switcher != null) {
            heroAd!!.allowAdRequest = true
            switcher?.setup(true)
        }
    }

    /**
     * Stop switch the ad view and the hero view if available
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    open fun stopSwitchTimer() {
        if (isAdAvailable && switcher != null) {
            heroAd!!.allowAdRequest = false
            switcher?.setup(false)
        }
    }
}
