/*
 * Base holder for home rows that hooks clicks to handleClick as soon as it is built; for a
 * HeroViewV2 only its image view takes clicks.
 */
package com.sollavo.v2.adapter.home

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.sollavo.v2.view.HeroViewV2

abstract class HomeViewHolder(homeView: View) : RecyclerView.ViewHolder(homeView) {

    init {
        val clicableView: View = if (homeView is HeroViewV2) homeView.imageView else homeView
        clicableView.setOnClickListener { v -> handleClick(v) }
    }

    abstract fun onBindView(position: Int)

    abstract fun handleClick(v: View)
}
