/*
 * Copies a feed's heroes, section tiles and hero settings into the home adapter on the calling
 * thread. When updateAdapter is true, it then posts a full redraw to the main thread.
 */
package com.sollavo.v2.adapter.home

import android.os.Handler
import android.os.Looper
import com.sollavo.core.models.FeedModel

internal class SectionHomeAdapterSetFeedsTask(private val feed: FeedModel, private val adapter: SectionHomeAdapter, private val updateAdapter: Boolean) : Runnable {
    override fun run() {
        adapter.heroesList = feed.heroesList
        adapter.convertToPair(feed.tiles, feed.sections)
        adapter.setHeroType(feed.heroType)
        adapter.setHeroImage(feed.heroImage)
        adapter.setHeroRatio(feed.heroRatio)
        Handler(Looper.getMainLooper()).post {
            if (updateAdapter) {
                adapter.notifyDataSetChanged()
            }
        }
    }

}
