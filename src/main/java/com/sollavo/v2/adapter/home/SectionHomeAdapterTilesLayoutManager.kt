/*
 * A grid for a section's tiles that reports horizontal scrolling only, whatever its orientation,
 * so vertical drags are left to the enclosing list.
 */
package com.sollavo.v2.adapter.home

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

class SectionHomeAdapterTilesLayoutManager internal constructor(context: Context?, spanCount: Int, orientation: Int, reverseLayout: Boolean) : GridLayoutManager(context, spanCount, orientation, reverseLayout) {
    override fun canScrollHorizontally(): Boolean {
        return true
    }

    override fun canScrollVertically(): Boolean {
        return false
    }
}
