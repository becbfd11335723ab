/*
 * Logs each new download state from the player view model; nothing on screen changes.
 */
package com.sollavo.v2.activities

import androidx.lifecycle.Observer
import com.sollavo.core.utils.Logger

/**
 * Download state observer
 */
internal object ExpandedPlayerActivityDownloadObserver : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        Logger.logD(ExpandedPlayerActivity.TAG + " : download livedata changed. New value is: " + value)
    }
}
