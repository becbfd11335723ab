/*
 * Shows a fixed top view as page 0 and, when a description view is set, that view as page 1. Each
 * page is added to the container when the pager creates it. A context that implements the nested
 * listener is told which page was built. destroyItem removes nothing, so created pages stay in the
 * container.
 */
package com.sollavo.v2.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

class ExpandedPlayerAdapter(
        private val _context: Context,
        private val topView: View,
        descriptionView: View? = null
) : PagerAdapter() {

    private var playerAboutView: View? = descriptionView

    fun attachDescriptionView(descriptionView: View?) {
        playerAboutView = descriptionView
    }

    override fun getCount(): Int {
        // The description view sets the page count: null gives 1 page, any view gives 2.
        return if (playerAboutView == null) 1 else 2
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Each page object is its view, so a view matches only the object returned for it by
        // instantiateItem.
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        when (position) {
            0 -> {
                container.addView(topView)
                if (_context is ExpandedAdapterViewCreatedListener) {
                    _context.onMiniPLayerCreated()
                }
                return topView
            }
            1 -> {
                container.addView(playerAboutView)
                if (_context is ExpandedAdapterViewCreatedListener) {
                    _context.onDescriptionCreated()
                }
                return playerAboutView!!
            }
        }

        // Positions other than 0 and 1 go to the base PagerAdapter.
        return super.instantiateItem(container, position)
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // Pages stay attached; nothing is removed here.
    }

    interface ExpandedAdapterViewCreatedListener {
        fun onMiniPLayerCreated()
        fun onDescriptionCreated()
    }
}
