/*
 * Returns PlaybackService.getInstance() on each invocation; ExpandedPlayerRepository calls it only
 * after checking that an instance exists.
 */
package com.sollavo.v2.presenters.repository

import com.sollavo.core.player.PlaybackService

/**
 * Supplies the shared [PlaybackService] instance.
 */
internal object ExpandedPlayerRepositoryPlaybackServiceSupplier : () -> PlaybackService {
    override fun invoke(): PlaybackService = PlaybackService.getInstance()
}
