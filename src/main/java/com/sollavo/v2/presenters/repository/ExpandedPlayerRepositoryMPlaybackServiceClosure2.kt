package com.sollavo.v2.presenters.repository

import com.sollavo.core.player.PlaybackService

/**
 * Supplies the shared [PlaybackService] instance.
 */
internal object ExpandedPlayerRepositoryMPlaybackServiceClosure2 : () -> PlaybackService {
    override fun invoke(): PlaybackService = PlaybackService.getInstance()
}
