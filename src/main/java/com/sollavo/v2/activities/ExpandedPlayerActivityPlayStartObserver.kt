/*
 * On a true value it records play as the last playback action and puts the mini player into its
 * loading state, on the UI thread. A false value is ignored.
 */
package com.sollavo.v2.activities

import androidx.lifecycle.Observer
import com.sollavo.core.player.PlaybackService
import com.sollavo.core.player.PlaybackServiceHelper

/**
 * LiveData PlayStart observer
 */
internal class ExpandedPlayerActivityPlayStartObserver(private val activity: ExpandedPlayerActivity) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        if (value) {
            activity.runOnUiThread {
                PlaybackServiceHelper.setLastAction(PlaybackServiceHelper.ACTION_PLAY)
                activity.miniPlayerView.setPlaybackState(PlaybackService.PlaybackState.LOADING)
            }
        }
    }
}
