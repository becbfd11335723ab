package com.sollavo.v2.adapter.home

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

class SectionHomeAdapterScrollableViewHolderOnBindViewGridLayoutManagerClosure internal constructor(private val holder: SectionHomeAdapter.ScrollableViewHolder, private val spanCount: Int, private val orientation: Int, context: Context?, spanCount1: Int, orientation1: Int, reverseLayout: Boolean) : GridLayoutManager(context, spanCount1, orientation1, reverseLayout) {
    override fun canScrollHorizontally(): Boolean {
        return true
    }

    override fun canScrollVertically(): Boolean {
        return false
    }
}
