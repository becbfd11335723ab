/*
 * Shows a horizontally paged carousel of hero items with a tab-dot indicator, advances it
 * automatically and turns taps into navigation. findViews wires the pager and indicator, and
 * setHeroesList then installs the adapter and attaches the indicator. Each selected page asks the
 * view model to schedule a switch after that item's delay, and setCurrentItem moves to the next
 * page on the main thread, wrapping to the first. The lifecycle callbacks pause and resume this
 * cycle through the view model's stopped flag.
 */
package com.sollavo.v2.view.hero

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.sollavo.core.models.section.HeroItem
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.v2.activities.PremiumPodcastsActivity
import com.sollavo.v2.adapter.home.SectionHeroAdapter
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.models.SectionHeroViewModel
import com.sollavo.v2.presenters.PremiumPodcastPresenter
import com.nobexinc.v2.rc.R

class SectionHeroView : RootHeroView {
    companion object {
        const val TAG = "SectionHeroView"
    }

    /**
     * Must be assigned before setHeroesList, which passes it to the adapter; the lateinit read
     * throws otherwise.
     */
    lateinit var fragmentActivity: FragmentActivity
    private lateinit var tabsDots: TabLayout
    private var adapter: SectionHeroAdapter? = null
    /**
     * Stays null until setHeroesList, and startHeroSwitchTimer does nothing while it is null.
     */
    var heroesList: ArrayList<HeroItem>? = null
    private lateinit var imagePager: ViewPager2

    private val heroViewModel = SectionHeroViewModel()
    /**
     * Lazy, so it is built on the first setHeroesList, after findViews has assigned tabsDots and
     * imagePager; building it earlier would throw. The tab callback only logs, so the tabs carry
     * no text.
     */
    private val tabMediator  by lazy {
        TabLayoutMediator(tabsDots, imagePager, true, true
        ) { tab, position -> Logger.logD("Show hero at position $position") }
    }

    constructor(context: Context) : this(context, null) {}
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {}

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun onHeroStart() {
        // Clears the stopped flag and restarts the timer from the page now shown.
        heroViewModel.isStopped = false
        startHeroSwitchTimer(imagePager.currentItem)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun onHeroStop() {
        // Marks the carousel stopped and asks the view model to clear its state.
        heroViewModel.isStopped = true
        heroViewModel.clear()
    }

    override fun layoutID(): Int {
        return R.layout.layout_scroll_hero
    }

    override fun dataFromAttributeSet(context: Context, attrs: AttributeSet?) {
    }

    /**
     * make SectionHeroView display the next item on the main thread
     */
    internal fun setCurrentItem(position: Int, listSize: Int) {
        // Posted to the main looper so the page change happens on the UI thread whatever thread
        // the callback runs on.
        Handler(Looper.getMainLooper()).post {
            Logger.logD("SectionHeroView: Make image switch on the main thread")
            // Wraps around at the end: with listSize 3, position 2 goes to 0, while position 1
            // goes to 2.
            if (position + 1 >= listSize) {
                imagePager.setCurrentItem(0)
            } else {
                imagePager.setCurrentItem(position + 1)
            }
        }
    }

    private fun setupView() {
        imagePager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                Logger.logD("SectionHeroView: Image Hero View page selected")
                // Every selection, whether from a swipe or an automatic switch, schedules the next
                // switch using that page's delay, which keeps the cycle running.
                startHeroSwitchTimer(position)
            }
        })
    }

    override fun findViews(context: Context) {
        imagePager = findViewById(R.id.herosList)
        imagePager.layoutDirection = if (LocaleUtils.getInstance().isRtlLocale()) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        imagePager.orientation = ViewPager2.ORIENTATION_HORIZONTAL
        imagePager.requestDisallowInterceptTouchEvent(true)
        tabsDots = findViewById(R.id.herosIndicator)
        // Makes the indicator follow the pager's RTL or LTR direction.
        tabsDots.layoutDirection = imagePager.layoutDirection
        setupView()
    }

    /**
     * setup logic to switch hero item after delay, call this to start hero switching
     */
    fun startHeroSwitchTimer(position: Int) {
        Logger.logD("SectionHeroView: Image Hero View: setup image switcher")
        heroesList?.let {
            // The position must be a valid index into heroesList, or this lookup throws.
            val item = it[position]
            heroViewModel.switchWithDelay(item.delay, position) { pos ->
                setCurrentItem(pos, it.size)
            }
        }
    }

    fun setHeroesList(heroesList: ArrayList<HeroItem>, heroClick: () -> Unit) {
        // Detaches before the adapter is replaced and reattaches afterwards, so the dots are
        // rebuilt for the new list.
        tabMediator.detach()
        this.heroesList = heroesList
        adapter = SectionHeroAdapter(fragmentActivity, heroesList, object : SectionHeroAdapter.OnImageClick {
            override fun onClick(heroItem: HeroItem) {
                val listSource: String?
                val listTitle: String?
                val listSubtitle: String?
                val listImageUrl: String?
                val skuName = "sub1"
                var isOpenList = false
                val tileModel = heroItem.relatedTile
                // A related tile takes priority: its fields fill the extras, and the list always
                // opens.
                if (tileModel != null) {
                    listTitle = tileModel.title
                    listSubtitle = tileModel.subtitle
                    listSource = tileModel.source
                    listImageUrl = tileModel.imageUrl
                    isOpenList = true
                } else {
                    // Without a tile, an openList of "CurrentShow" falls through to heroClick. Any
                    // other value, null included, opens the list and uses openList as the source.
                    isOpenList = heroItem.openList != "CurrentShow"
                    listSource = heroItem.openList
                    val title = heroItem.title ?: ""
                    // Prefers the subtitle, then the title, then "": a null subtitle with title
                    // "Jazz" gives "Jazz".
                    listTitle = heroItem.subtitle ?: title
                    listSubtitle = ""
                    listImageUrl = heroItem.url
                }

                if (isOpenList) {
                    val intent = Intent(context, PremiumPodcastsActivity::class.java)
                    intent.putExtra(PremiumPodcastPresenter.PREMIUM_TITLE_KEY, listTitle)
                    intent.putExtra(PremiumPodcastPresenter.PREMIUM_DESCRIPTION_KEY, listSubtitle)
                    intent.putExtra(PremiumPodcastPresenter.PREMIUM_IMAGE_KEY, listImageUrl)
                    intent.putExtra(PremiumPodcastPresenter.PREMIUM_LIST_SOURCE_KEY, listSource)
                    intent.putExtra(PremiumPodcastPresenter.PREMIUM_SKU_NAME_KEY, skuName)
                    val preferenceSettings = PreferenceSettings.getInstance()
                    // Stores the source as the last selected one before the activity starts.
                    preferenceSettings.setLastSelectedSources(listSource)
                    context.startActivity(intent)
                } else {
                    heroClick()
                }
            }
        }
        )
        imagePager.adapter = adapter
        tabMediator.attach()
    }
}
