/*
 * Holds ad settings and builds lists of activity and fragment classes from page models. Side pages
 * go to the activity list and all other pages to the fragment list. Pages marked isFloatingAd are
 * left out of both lists.
 */
package com.sollavo.core.models

import android.app.Activity
import androidx.fragment.app.Fragment

data class OguryAdModel(val assetKey: String,
                        val afterScroll: Boolean,
                        val adDelay: Int,
                        var oguryAdId: String) {

    var blackListActivities: Array<Class<out Activity>> ? = null
    var blackListFragments: Array<Class<out Fragment>> ? = null

    private fun setupBlackListActivities(pages: List<PageModel>): Array<Class<out Activity>> {

        val list = ArrayList<Class<out Activity>>()
        pages.forEach {
            if (it.isItSidePage() && !it.isFloatingAd) {
                // A page whose type has no activityClass throws here.
                list.add(it.type.activityClass!! as Class<out Activity>)
            }
        }

        return list.toTypedArray()
    }

    private fun setupBlackListFragments(pages: List<PageModel>): Array<Class<out Fragment>> {

        val list = ArrayList<Class<out Fragment>>()
        pages.forEach {
            if (!it.isItSidePage() && !it.isFloatingAd) {
                list.add(it.type.activityClass!! as Class<out Fragment>)
            }
        }

        return list.toTypedArray()
    }

    /**
     * With null pages, both lists keep their current values, which start as null.
     */
    fun configureWithPages(pages: List<PageModel>?) {

        pages?.apply {
            blackListActivities = setupBlackListActivities(pages)
            blackListFragments = setupBlackListFragments(pages)
        }
    }

}
