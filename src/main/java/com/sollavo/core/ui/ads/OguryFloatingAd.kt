/*
 * Wraps an Ogury thumbnail ad as a floating ad that is sized, centred on screen, loaded and shown
 * only when enough time has passed since the last ad. setupWithAdsModel creates the SDK ad and
 * starts the first load. showWithRecycler then shows it at once, after a delay, or on a lifted
 * touch in a list. The SDK listener callbacks keep the loading and shown flags current and forward
 * each event to the AdLifecycleCallback. Closing an ad schedules the next show on a Timer and
 * reloads after 500 ms. The lastAdTime value in PreferenceSettings is read and written only in the
 * private show path, which gates every display.
 */
package com.sollavo.core.ui.ads

import android.app.Activity
import android.content.Context
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.core.models.AdsModel
import com.sollavo.core.models.OguryAdModel
import com.sollavo.core.utils.Logger
import com.sollavo.v2.common.PreferenceSettings
import com.ogury.core.OguryError
import com.ogury.ed.OguryThumbnailAd
import com.ogury.ed.OguryThumbnailAdListener
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class OguryFloatingAd(
    private val context: Context,
    private var adLoadListener: AdLifecycleCallback
) : OguryAdInterface, CoroutineScope, OguryThumbnailAdListener {

    /**
     * Coroutines here run on the main thread; once cancelAll cancels this job, later launch calls
     * start already cancelled, so their delayed show or load bodies do not run.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main
    internal val TAG = "OGURY_AD"

    private var floatingAd: OguryThumbnailAd? = null
    /**
     * showWithRecycler reads this, so setupWithAdsModel must run first or the access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var oguryAdModel: OguryAdModel
    private var adsModel: AdsModel? = null

    /**
     * Sizes are set by calculateSize, and the margins are in dp. Example: a 1080x2400 px screen at
     * density 3 is 360x800 dp, so the large 216x121 ad gets top 400-60=340 and left 180-108=72.
     */
    private var maxAdWidth = 0
    private var maxAdHeight = 0
    private var leftMargin = 0
    private var topMargin = 0

    private var isLoading = false
    /**
     * Replaced rather than reused in interstitialShown, because a cancelled java.util.Timer throws
     * IllegalStateException on schedule.
     */
    private var timer = Timer()
    private var isAdShown = false

    private var activity: Activity? = null

    var isAvailable: Boolean = true
    var isFloatingPage: Boolean = true

    private var showAfterScroll: Boolean = false
    private var showWithDelay: Boolean = false

    /**
     * Stops the pending timer show and every coroutine started from this scope; nulling activity
     * also makes a timer that still fires skip the show.
     */
    override fun cancelAll() {
        Logger.logD("$TAG: Cancel ad. Clear activity and timer")
        activity = null
        timer.cancel()
        cancel()
    }

    override val adType: InterstitialAdInterface.AdType get() {
        return InterstitialAdInterface.AdType.OGURY
    }

    /**
     * Any earlier pending show is dropped, and a new one runs after timeInterval ms on the timer
     * thread. It uses whatever activity is stored at that moment.
     */
    override fun interstitialShown() {
        if (!isAvailable || adsModel == null) return

        Logger.logD("$TAG: Setup Ogury show timer")

        adsModel?.let {
            timer.cancel()
            timer.purge()
            timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    activity?.let { activity ->
                        show(activity)
                    }
                }
            }, it.timeInterval)
        }

    }

    /**
     * Reports true only when the SDK ad exists and says it is loaded; without setup it is false.
     */
    override val isAdLoaded: Boolean get() {
        Logger.logD("$TAG: Is Ogury Ad Loaded ${floatingAd?.isLoaded()}")
        return floatingAd?.let {
            if (it.isLoaded()) true else false
        } ?: false
    }

    override val isAdLoading: Boolean get() {
        Logger.logD("$TAG: Is Ogury Ad loading = ${isLoading}")
        return isLoading
    }

    override val isAdShowing: Boolean get() {
        return isAdShown
    }

    /**
     * Does nothing if setup never created the ad. It also skips loading while an ad is loaded or
     * on screen, so a shown ad is not replaced.
     */
    override fun load() {
        if (isAvailable) {
            floatingAd?.let {
                if (!it.isLoaded() && !isAdShown) {
                    Logger.logD("$TAG: Load Ogury Ad ")
                    isLoading = true
                    it.load(maxAdWidth, maxAdHeight)
                } else {
                    Logger.logD("$TAG: Ogury Ad is Loaded. Skip Loading")
                }
            }
        }
    }

    override fun onAdClicked() {
        isLoading = false
        Logger.logD("$TAG: onAdClicked")
        adLoadListener.onAdClicked()
    }

    /**
     * isAdShown is cleared before rescheduling so that the later load and touch-triggered shows
     * are not blocked. The reload waits 500 ms after the close.
     */
    override fun onAdClosed() {
        Logger.logD("$TAG: onAdClosed")
        isAdShown = false
        interstitialShown()
        adLoadListener.onAdClosed()

        launch {
            delay(500)
            if (isActive) {
                load()
            }
        }
    }

    override fun onAdDisplayed() {
        isLoading = false
        Logger.logD("$TAG: onAdDisplayed")
        isAdShown = true
        adLoadListener.onAdDisplayed()
    }

    /**
     * The raw code goes to the callback, and the readable name appears only in the log and message
     * text.
     */
    override fun onAdError(oguryError: OguryError) {
        isLoading = false
        Logger.logD("$TAG: onAdError: ${convertErrorToString(oguryError.errorCode)}")
        adLoadListener.onAdFailedToLoad(
            InterstitialAdInterface.AdType.OGURY,
            oguryError.errorCode,
            "Error to load the Ogury Ad with code: ${convertErrorToString(oguryError.errorCode)}"
        )
    }

    override fun onAdLoaded() {
        isLoading = false
        Logger.logD("$TAG: onAdLoaded")
        adLoadListener.onAdLoaded()
    }

    override fun setBlackListActivities(values: Array<Class<out Activity>>) {
        floatingAd?.setBlackListActivities(*values)
    }

    override fun setBlackListFragments(values: Array<Class<out Fragment>>) {
        floatingAd?.setBlackListFragments(*values)
    }

    override fun setListener(adLoadListener: AdLifecycleCallback) {
        this.adLoadListener = adLoadListener
    }

    /**
     * Only the floating flag changes; the activity argument is not used.
     */
    override fun setPageAvailable(isAvailable: Boolean, activity: Activity) {
        isFloatingPage = isAvailable
    }

    override fun setWhiteList(values: Array<String>) {
        floatingAd?.setWhiteListPackages(*values)
    }

    /**
     * A null or empty ad id marks the ad unavailable and returns without creating an SDK ad.
     * Otherwise the large size is set before load, so the first request uses 216x121.
     */
    override fun setupWithAdsModel(adsModel: AdsModel) {
        Logger.logD("$TAG: Setup Ogury Ad with adsModel ")
        this.adsModel = adsModel
        oguryAdModel = adsModel.oguryAdModel
        val oguryAdId = oguryAdModel.oguryAdId

        if (oguryAdId.isNullOrEmpty()) {
            isAvailable = false
            isLoading = false
            return
        }

        floatingAd = OguryThumbnailAd(context, oguryAdId).apply {
            setListener(this@OguryFloatingAd)
        }
        calculateSize(true)
        isAvailable = true
        load()
    }

    /**
     * Returns true when a show was attempted or scheduled, and false when activity is null or
     * display waits for a touch. With afterScroll off it shows now. With afterScroll on and no
     * recycler it shows after adDelay seconds (5 gives 5000 ms). With afterScroll on and a
     * recycler present it waits for a lifted touch.
     */
    override fun showWithRecycler(
        isPlaying: Boolean,
        activity: Activity?,
        recycler: RecyclerView?
    ): Boolean {
        var isSetup = false
        activity?.let { activity ->
            this.activity = activity
            if (recycler == null || !oguryAdModel.afterScroll) {
                showAfterScroll = false
                showWithDelay = oguryAdModel.afterScroll
            } else {
                Logger.logD("$TAG: Show Ogury Ad after scroll")
                showAfterScroll = true
                setupRecycler(activity, recycler)
            }

            if (!showAfterScroll) {
                if (!showWithDelay) {
                    Logger.logD("$TAG: Show Ogury Ad immediately")
                    show(activity)
                } else {
                    launch {
                        delay(oguryAdModel.adDelay * 1000L)
                        if (isActive) {
                            Logger.logD("$TAG: Show Ogury Ad with delay")
                            show(activity)
                        }
                    }
                }
                isSetup = true
            } else {
                Logger.logD("Ad Should be displayed after scroll")
            }
        }
        return isSetup
    }

    /**
     * Public so the smaller 180x101 size can be chosen; margins are recomputed to keep the ad
     * centred, but the new size affects only later loads.
     */
    fun calculateSize(isLarge: Boolean) {
        Logger.logD("$TAG: Calculate Ogury Ad Size")
        maxAdWidth = if (isLarge) 216 else 180
        maxAdHeight = if (isLarge) 121 else 101
        calculateTopMargins()
    }

    private fun calculateTopMargins() {
        Logger.logD("$TAG: Calculate Ogury Ad show positions")
        val screenHeight =
            context.resources.displayMetrics.heightPixels.toFloat() / context.resources.displayMetrics.density
        val screenWidth =
            context.resources.displayMetrics.widthPixels.toFloat() / context.resources.displayMetrics.density

        topMargin = (screenHeight / 2 - maxAdHeight/2).roundToInt()
        leftMargin = (screenWidth / 2 - maxAdWidth/2).roundToInt()
    }

    /**
     * The gap must be strictly greater than timeInterval, or 30000 ms without a model. Example:
     * with 60000 ms and a last show 45 s ago it returns false.
     */
    private fun isAdTime(): Boolean {
        val timeNow = System.currentTimeMillis()
        val previousTime = PreferenceSettings.getInstance().lastAdTime
        return (timeNow - previousTime) > (adsModel?.timeInterval ?: 30000L)
    }

    /**
     * Returning false lets the recycler still scroll and handle the touch. This replaces any touch
     * listener already set on it, and every lifted finger retries until an ad is shown.
     */
    private fun setupRecycler(activity: Activity, recycler: RecyclerView) {
        recycler.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP && !isAdShown) {
                    floatingAd?.let {
                        if (it.isLoaded()) {
                            show(activity)
                        }
                    }
                }
                return false
            }
        })
    }

    /**
     * Runs the time and page checks on the calling thread, which may be the timer thread. The
     * loaded check and display then run on the UI thread, and lastAdTime is stamped only after
     * show is called.
     */
    private fun show(activity: Activity) {
        if (!isAdTime() ||
            !isFloatingPage) {
            Logger.logD("$TAG: Too early to show Ogury Ad or Page is not floating.")
            return
        }

        floatingAd?.let {
            activity.runOnUiThread {
                if (it.isLoaded()) {
                    Logger.logD("$TAG: Show Ogury Ad ")
                    it.show(activity, leftMargin, topMargin)
                    PreferenceSettings.getInstance().lastAdTime = System.currentTimeMillis()
                } else {
                    Logger.logD("$TAG: CANNOT show Ogury ad. Ad is not loaded")
                }
            }
        }
    }

    /**
     * Codes 0 through 8 map to names, and any other value becomes UNKNOWN.
     */
    private fun convertErrorToString(error: Int): String {
        return when (error) {
            0 -> "LOAD_FAILED"
            1 -> "NO_INTERNET_CONNECTION"
            2 -> "AD_DISABLED"
            3 -> "PROFIG_NOT_SYNCED"
            4 -> "AD_EXPIRED"
            5 -> "SDK_INIT_NOT_CALLED"
            6 -> "SDK_INIT_FAILED"
            7 -> "ACTIVITY_IN_BACKGROUND"
            8 -> "ANOTHER_AD_ALREADY_DISPLAYED"
            else -> "UNKNOWN"
        }
    }
}
