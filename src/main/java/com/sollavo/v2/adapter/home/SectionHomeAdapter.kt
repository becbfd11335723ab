package com.sollavo.v2.adapter.home

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.core.models.FeedModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.SongModel
import com.sollavo.core.models.TileModel
import com.sollavo.core.models.section.HeroItem
import com.sollavo.core.models.section.SectionModel
import com.sollavo.v2.view.HeroViewV2
import com.sollavo.v2.view.hero.RootHeroView
import com.sollavo.v2.view.hero.SectionHeroView
import com.nobexinc.v2.rc.R

/**
 * The home tab's list: the hero on top (the heroes carousel, or one image when the feed's hero type
 * is "image"), then the feed's sections in their order, each with the tiles of its types and lists.
 * A search keeps the tiles whose title or subtitle holds the text, and the sections left with tiles.
 */
class SectionHomeAdapter(context: Context, lifecycle: Lifecycle) : HomeTilesAdapter<HomeViewHolder>(context, lifecycle) {

    companion object {
        private const val HERO_TYPE_IMAGE = "image"
        private const val TYPE_HERO_SECTION = 0
        private const val TYPE_HERO_IMAGE = 1
        private const val TYPE_SECTION = 2
    }

    var heroesList: ArrayList<HeroItem>? = null
    private var heroType: String? = null
    private var heroImage: String? = null
    private var heroRatio = 0f

    /** Every section in its order, with its tiles. */
    private var sections = ArrayList<Pair<SectionModel, ArrayList<TileModel>>>()

    /** The sections shown: those left with tiles after the search. */
    private var shownSections = ArrayList<Pair<SectionModel, ArrayList<TileModel>>>()
    private var query = ""
    private var listener: OnItemClickListener? = null
    private var allowAdRequest = false
    private var heroView: RootHeroView? = null
    private var currentShow: ShowModel? = null
    private var playingSong: SongModel? = null

    override fun setFeeds(feedModel: FeedModel?, updateAdapter: Boolean) {
        feedModel?.let { SectionHomeAdapterSetFeedsTask(it, this, updateAdapter).run() }
    }

    /**
     * Pairs each section, in section order, with the tiles it shows.
     */
    fun convertToPair(tiles: ArrayList<TileModel>?, sections: ArrayList<SectionModel>?) {
        val pairs = ArrayList<Pair<SectionModel, ArrayList<TileModel>>>()
        sections?.sorted()?.forEach { section ->
            val sectionTiles = ArrayList<TileModel>()
            tiles?.filterTo(sectionTiles) { isInSection(it, section) }
            pairs.add(Pair(section, sectionTiles))
        }
        this.sections = pairs
        filterSections()
    }

    /**
     * A tile is in a section when the section names its type (or names no types) and names its
     * list (or names no lists).
     */
    private fun isInSection(tile: TileModel, section: SectionModel): Boolean {
        // supportedTypes stays unassigned when the section names no types.
        val types = try {
            section.supportedTypes
        } catch (e: UninitializedPropertyAccessException) {
            null
        }
        if (types != null && !types.contains(tile.type)) {
            return false
        }
        return section.supportedCollections.isEmpty() || section.supportedCollections.contains(tile.source)
    }

    private fun filterSections() {
        val text = query.lowercase()
        val shown = ArrayList<Pair<SectionModel, ArrayList<TileModel>>>()
        for ((section, tiles) in sections) {
            val matching = tiles.filterTo(ArrayList()) {
                text.isEmpty() || it.title.orEmpty().lowercase().contains(text) || it.subtitle.orEmpty().lowercase().contains(text)
            }
            if (matching.isNotEmpty()) {
                shown.add(Pair(section, matching))
            }
        }
        shownSections = shown
    }

    fun setHeroType(heroType: String?) {
        this.heroType = heroType
    }

    fun setHeroImage(heroImage: String?) {
        this.heroImage = heroImage
    }

    fun setHeroRatio(heroRatio: Float) {
        this.heroRatio = heroRatio
    }

    /**
     * The view type of the hero, or null when the feed has none.
     */
    private fun heroItemType(): Int? {
        return if (heroType == HERO_TYPE_IMAGE) {
            if (heroImage.isNullOrEmpty()) null else TYPE_HERO_IMAGE
        } else {
            if (heroesList.isNullOrEmpty()) null else TYPE_HERO_SECTION
        }
    }

    /**
     * The hero's height: the screen width by the feed's ratio, else the default height.
     */
    private fun heroHeight(): Int {
        return if (heroRatio > 0) {
            (context.resources.displayMetrics.widthPixels / heroRatio).toInt()
        } else {
            context.resources.getDimensionPixelSize(R.dimen.hero_height_home)
        }
    }

    override fun isHeader(position: Int): Boolean {
        return position == 0 && heroItemType() != null
    }

    override fun setAllowAdRequest(allowAdRequest: Boolean) {
        this.allowAdRequest = allowAdRequest
        heroView?.setAllowAdRequest(allowAdRequest)
    }

    override fun getItemsCount(): Int {
        return shownSections.size + if (heroItemType() != null) 1 else 0
    }

    override fun getItemType(position: Int): Int {
        return if (isHeader(position)) heroItemType()!! else TYPE_SECTION
    }

    override fun getTilePosition(position: Int): Int {
        return if (heroItemType() != null) position - 1 else position
    }

    override fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    override fun search(query: String) {
        this.query = query
        filterSections()
        notifyDataSetChanged()
    }

    override fun createHolder(parent: ViewGroup, viewType: Int): HomeViewHolder {
        return when (viewType) {
            TYPE_HERO_SECTION -> {
                val sectionHero = SectionHeroView(context)
                sectionHero.fragmentActivity = context as FragmentActivity
                SectionHeroHolder(attachHero(sectionHero))
            }
            TYPE_HERO_IMAGE -> ImageHeroHolder(attachHero(HeroViewV2(context)))
            else -> ScrollableViewHolder(LayoutInflater.from(context).inflate(R.layout.item_section_home, parent, false))
        }
    }

    /**
     * The hero follows the screen's lifecycle (its ad switcher and carousel timer).
     */
    private fun <V : RootHeroView> attachHero(hero: V): V {
        hero.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heroHeight())
        hero.setAllowAdRequest(allowAdRequest)
        removeObserver()
        lifecycle.addObserver(hero)
        heroView = hero
        return hero
    }

    override fun setPlayingSong(song: SongModel?) {
        if (song != playingSong) {
            playingSong = song
            notifyDataSetChanged()
        }
    }

    override fun setCurrentShow(show: ShowModel?) {
        if (show != currentShow) {
            currentShow = show
            notifyDataSetChanged()
        }
    }

    override fun removeObserver() {
        heroView?.let { lifecycle.removeObserver(it) }
        heroView = null
    }

    /**
     * The heroes carousel; a hero opens its list, the current show's hero reports a hero click.
     */
    inner class SectionHeroHolder(private val sectionHero: SectionHeroView) : HomeViewHolder(sectionHero) {
        override fun onBindView(position: Int) {
            sectionHero.layoutParams.height = heroHeight()
            val heroes = heroesList ?: return
            if (sectionHero.heroesList !== heroes) {
                sectionHero.setHeroesList(heroes) { listener?.onHeroClick(currentShow, sectionHero) }
                sectionHero.startHeroSwitchTimer(0)
            }
        }

        override fun handleClick(v: View) {
            // The carousel's pages take the clicks.
        }
    }

    /**
     * The one-image hero; its image plays the current show.
     */
    inner class ImageHeroHolder(private val imageHero: HeroViewV2) : HomeViewHolder(imageHero) {
        override fun onBindView(position: Int) {
            imageHero.layoutParams.height = heroHeight()
            imageHero.imageView.setImageURI(heroImage)
        }

        override fun handleClick(v: View) {
            listener?.onHeroClick(currentShow, v)
        }
    }

    /**
     * A section: its title and its tiles, in a horizontal row of itemsPerRaw tiles a screen width
     * when it scrolls, else in a grid of itemsPerRaw columns.
     */
    inner class ScrollableViewHolder(sectionView: View) : HomeViewHolder(sectionView) {
        private val title: TextView = sectionView.findViewById(R.id.sectionTitle)
        private val tilesList: RecyclerView = sectionView.findViewById(R.id.sectionTiles)

        override fun onBindView(position: Int) {
            val (section, tiles) = shownSections[position]
            val itemsPerRow = Math.max(section.itemsPerRaw, 1)
            val spanCount = if (section.scroll) 1 else itemsPerRow
            val orientation = if (section.scroll) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL
            val tileWidth = if (section.scroll) context.resources.displayMetrics.widthPixels / itemsPerRow else 0
            title.text = section.title
            title.visibility = if (section.title.isEmpty()) View.GONE else View.VISIBLE
            tilesList.layoutManager = SectionHomeAdapterTilesLayoutManager(context, spanCount, orientation, false)
            tilesList.adapter = ScrollTilesAdapter(context, tiles, tileWidth, listener, currentShow, playingSong)
        }

        override fun handleClick(v: View) {
            // The tiles take the clicks.
        }
    }
}
