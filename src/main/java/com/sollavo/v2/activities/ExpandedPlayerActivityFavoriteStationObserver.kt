/*
 * Applies favourite-station results to the expanded player on the UI thread. When the pair's first
 * value is false and the app is configured as the full radio app, it removes the current station
 * from favourites. In every case, the second value is set as the favourite button's image
 * resource.
 */
package com.sollavo.v2.activities

import androidx.lifecycle.Observer
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.utils.Logger

/**
 * Favourite station observer
 */
internal class ExpandedPlayerActivityFavoriteStationObserver(private val activity: ExpandedPlayerActivity) : Observer<Pair<Boolean, Int>> {
    override fun onChanged(value: Pair<Boolean, Int>) {
        Logger.logD(ExpandedPlayerActivity.TAG + " : Station in Favorites livedata changed: Station in favorites: {" + value + ".first}")
        activity.runOnUiThread {
            if (!value.first) {
                val configStore = AppConfigDataStore.getInstance()
                if (configStore!!.isFullSollavoRadioApp) {
                    activity.removeFromFavorites(SollavoDataStore.getInstance().stationModel)
                }
            }
            activity.favoriteStationActions.setImageResource(value.second)
        }
    }
}
