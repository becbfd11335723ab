/*
 * Turns each finger-up event on a tile into the holder's click handling, and consumes every touch
 * event by returning true.
 */
package com.sollavo.v2.adapter.home

import android.view.MotionEvent
import android.view.View

internal class ScrollTilesAdapterTileTouchListener(private val holder: ScrollTilesAdapter.TileViewHolder) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            holder.handleClick(v)
        }
        return true
    }
}
