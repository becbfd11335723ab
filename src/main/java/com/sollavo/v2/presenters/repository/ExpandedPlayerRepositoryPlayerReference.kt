/*
 * Binds a mutable property reference to one ExpandedPlayerRepository's player: get reads its
 * current player and set stores a new one, cast to MiniPlayerView. The repository creates one per
 * read.
 */
package com.sollavo.v2.presenters.repository

import com.sollavo.v2.view.MiniPlayerView

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class ExpandedPlayerRepositoryPlayerReference(receiver: ExpandedPlayerRepository) :
    MutablePropertyReference0Impl(
        receiver,
        ExpandedPlayerRepository::class.java,
        "player",
        "getPlayer()Lcom/sollavo/v2/view/MiniPlayerView;",
        0
    ) {

    override fun get(): Any? = (this.receiver as ExpandedPlayerRepository).player

    override fun set(value: Any?) {
        (this.receiver as ExpandedPlayerRepository).player = value as MiniPlayerView?
    }

}
