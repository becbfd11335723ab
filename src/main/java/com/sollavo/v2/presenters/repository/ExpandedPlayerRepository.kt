/*
 * Keeps a MiniPlayerView in step with the shared PlaybackService and answers the expanded player's
 * questions from app-wide singletons. onStart registers as a playback listener and pushes the
 * current state to the attached view; each later change goes through setPlayerState until onStop
 * unregisters. Favourites, reminders, downloads, posts and the preroll are read from or written to
 * their managers on each call, with no caching here.
 */
package com.sollavo.v2.presenters.repository

import android.content.Context

import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.FavoritesManager
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.RemindersManager
import com.sollavo.core.clients.ShowsDownloadManager
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.PostModel
import com.sollavo.core.models.PostsModel
import com.sollavo.core.models.Rating
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.ShowReminderModel
import com.sollavo.core.models.StationModel
import com.sollavo.core.player.PlaybackService
import com.sollavo.core.player.PlaybackServiceHelper
import com.sollavo.core.utils.Logger
import com.sollavo.v2.view.MiniPlayerView

/**
 * The expanded player's data: the playback service and the mini player that follows it, the
 * station's favourite state, the show's reminder and download state, the posts of the list and
 * the preroll of the client features.
 */
class ExpandedPlayerRepository(private val context: Context) : PlaybackService.PlaybackListener {

    /**
     * Null until attachPlayer; every state push is skipped while it is null.
     */
    var player: MiniPlayerView? = null

    private val mPlaybackService: () -> PlaybackService = ExpandedPlayerRepositoryPlaybackServiceSupplier

    private val playbackState: PlaybackService.PlaybackState
        get() = if (PlaybackService.getInstance() != null) mPlaybackService().playbackState else PlaybackService.PlaybackState.STOPPED

    /**
     * The show the player plays, else the station's live show.
     */
    val playedShow: ShowModel?
        get() = PlaybackDataStore.getInstance().playedShow ?: SollavoDataStore.getInstance().currentShow

    fun attachPlayer(miniPlayer: MiniPlayerView) {
        player = miniPlayer
        // Pushes the current state at once, so the view does not wait for the next change.
        setPlayerState(playbackState)
    }

    fun onStart() {
        // Paired with onStop; between the two calls this repository hears every playback state
        // change.
        PlaybackService.addPlaybackListener(this)
        (ExpandedPlayerRepositoryPlayerReference(this).get() as MiniPlayerView?)?.setPlaybackState(playbackState)
    }

    fun onStop() {
        PlaybackService.removePlaybackListener(this)
        (ExpandedPlayerRepositoryPlayerReference(this).get() as MiniPlayerView?)?.let {
            Logger.logD("$TAG: the mini player stops following the playback")
        }
    }

    fun setPlayerState(state: PlaybackService.PlaybackState) {
        (ExpandedPlayerRepositoryPlayerReference(this).get() as MiniPlayerView?)?.setPlaybackState(state)
    }

    override fun onPlaybackStateChanged(state: PlaybackService.PlaybackState) {
        setPlayerState(state)
    }

    /**
     * Plays the show, or the played show when null.
     */
    fun play(show: ShowModel?) {
        // A null show keeps whatever PlaybackDataStore already holds, so play(null) starts the
        // played show.
        show?.let { PlaybackDataStore.getInstance().playedShow = it }
        PlaybackServiceHelper.play(context)
    }

    /**
     * The preroll of the client features' ads: "frameUrl" and "time" (seconds), or null for none.
     */
    fun getPreroll(): Map<String, Any>? {
        // Any missing level of the client features yields null.
        val ads = SollavoDataStore.getInstance().clientFeatures?.featureAds ?: return null
        val json = ads.jsonObject ?: return null
        val url = json.optString(PREROLL_URL_KEY)
        // optInt gives 0 for a missing key, which the check below turns into null; for example
        // prerollUrl set with prerollTime 15 gives a map with time 15.
        val time = json.optInt(PREROLL_TIME_KEY)
        if (url.isEmpty() || time <= 0) {
            return null
        }
        return mapOf("frameUrl" to url, "time" to time)
    }

    fun isStationInFavorites(): Boolean {
        val station = SollavoDataStore.getInstance().stationModel ?: return false
        // Only LIKE counts; with no station loaded the answer is false.
        return FavoritesManager.getInstance().getRating(stationFavoriteId(station)) == Rating.LIKE
    }

    fun addStationToFavorites() {
        SollavoDataStore.getInstance().stationModel?.let {
            // Likes the current station; nothing happens when no station is loaded.
            FavoritesManager.getInstance().manage(stationFavoriteModel(it), Rating.LIKE)
        }
    }

    fun removeStationFromFavorites(station: StationModel) {
        // Unlike adding, this takes the station explicitly rather than the current one.
        FavoritesManager.getInstance().manage(stationFavoriteModel(station), Rating.UNLIKE)
    }

    /**
     * Station 42 becomes "station:42", the id used both to rate and to look up the station.
     */
    private fun stationFavoriteId(station: StationModel) = "station:" + station.id

    private fun stationFavoriteModel(station: StationModel) =
        FavoritesManager.FavoriteModel(stationFavoriteId(station), station.name, station.strapline,
            AppConfigDataStore.getInstance().stationLogoUrl)

    fun isDownloaded(show: ShowModel): Boolean =
        ShowsDownloadManager.getInstance(context).managed.contains(show)

    fun hasReminder(show: ShowModel): Boolean = RemindersManager.getInstance().hasReminder(show.id)

    fun addReminder(show: ShowModel) {
        RemindersManager.getInstance().scheduleReminder(ShowReminderModel(show.id, show.name, show.startTime), true)
    }

    fun removeReminder(show: ShowModel) {
        RemindersManager.getInstance().removeReminder(show.id)
    }

    /**
     * The posts of the list source, as far as they are loaded.
     */
    fun getPosts(source: String?): ArrayList<PostModel>? {
        if (source == null) {
            return null
        }
        // Null when no posts are stored for this source.
        return SollavoDataStore.getInstance().getPosts(PostsModel.Type.PODCASTS, source, false)?.posts
    }

    companion object {
        private const val TAG = "ExpandedPlayerRepository"
        private const val PREROLL_URL_KEY = "prerollUrl"
        private const val PREROLL_TIME_KEY = "prerollTime"
    }
}
