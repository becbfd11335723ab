/*
 * Keeps the expanded player screen's state in LiveData that the screen observes, and hands storage
 * and playback work to the repository. handleIntent has to run first: it takes the show from the
 * extras or from the repository's played show, reads the source, date and subscription flag, and
 * posts the show, download and favourite state. Play requests go through requestPlay, which shows
 * the preroll once and otherwise calls playNow. playNow, the reminder methods and the lock check
 * all read the shared show field.
 */
package com.sollavo.v2.models

import android.os.Bundle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.nobexinc.v2.rc.R
import com.sollavo.core.models.PostModel
import com.sollavo.core.models.ShowModel
import com.sollavo.core.utils.Logger
import com.sollavo.v2.presenters.repository.ExpandedPlayerRepository
import com.sollavo.v2.view.MiniPlayerView

/**
 * The expanded player's state: the show, whether playback starts, the preroll to show first, the
 * station's favourite state, the show's download and reminder state, and the messages to show.
 */
class ExpandedPlayerViewModel(private val repository: ExpandedPlayerRepository) {

    private val _showLiveData = MutableLiveData<ShowModel>()
    private val _playStartLiveData = MutableLiveData<Boolean>()
    private val _prerollLiveData = MutableLiveData<Map<String, Any>>()
    /**
     * Pairs whether the station is in favourites with the drawable that shows that state.
     */
    private val _favoriteStationLiveData = MutableLiveData<Pair<Boolean, Int>>()
    private val _downloadLiveData = MutableLiveData<Boolean>()
    private val _reminderLiveData = MutableLiveData<Boolean>()
    /**
     * String resource ids of messages for the screen to show.
     */
    private val _messageLiveData = MutableLiveData<Int>()

    /**
     * Set when the preroll is posted and never cleared, so within one instance only the first
     * unlocked requestPlay can post a preroll.
     */
    private var prerollShown = false

    var show: ShowModel? = null
        private set
    var source: String? = null
        private set
    var dateText: String? = null
        private set
    var isSubscribed = false
        private set

    val showLiveData: LiveData<ShowModel>
        get() = _showLiveData
    val playStartLiveData: LiveData<Boolean>
        get() = _playStartLiveData
    val prerollLiveData: LiveData<Map<String, Any>>
        get() = _prerollLiveData
    val favoriteStationLiveData: LiveData<Pair<Boolean, Int>>
        get() = _favoriteStationLiveData
    val downloadLiveData: LiveData<Boolean>
        get() = _downloadLiveData
    val reminderLiveData: LiveData<Boolean>
        get() = _reminderLiveData
    val messageLiveData: LiveData<Int>
        get() = _messageLiveData

    /**
     * With no show, or with a show that is both endless and live, the let yields null or true, so
     * the check against false picks LIVEPLAYER. Any other show gets ONDEMANDPLAYER.
     */
    val playerType: MiniPlayerView.PlayerType
        get() = if (show?.let { it.isEndless && it.isLive } != false) MiniPlayerView.PlayerType.LIVEPLAYER
        else MiniPlayerView.PlayerType.ONDEMANDPLAYER

    /**
     * A premium show plays only for a subscriber.
     */
    val isLocked: Boolean
        get() = show?.isPremium == true && !isSubscribed

    /**
     * Takes the show of the extras, else the played one, and starts it when autoplay asks for it.
     */
    fun handleIntent(extras: Bundle?) {
        // A show in the extras wins over the played show. When both are missing, the block below
        // posts neither show nor download state.
        show = extras?.getParcelable(SHOW_MODEL_KEY) ?: repository.playedShow
        source = extras?.getString(SOURCE_KEY)
        dateText = extras?.getString(ADD_DATE_KEY)
        // Missing extras or a missing flag count as not subscribed, so a premium show is then
        // locked.
        isSubscribed = extras?.getBoolean(USER_SUBSCRIBED_KEY) ?: false
        Logger.logD("$TAG: show ${show?.name}, source $source")
        show?.let {
            _showLiveData.value = it
            _downloadLiveData.value = repository.isDownloaded(it)
        }
        // The favourite state is posted on every call, with or without a show.
        postFavoriteStation(repository.isStationInFavorites())
        // Autoplay goes through requestPlay, so the lock check and the preroll apply to it too.
        if (extras?.getBoolean(AUTOPLAY_KEY) == true) {
            requestPlay()
        }
    }

    fun attachPlayer(miniPlayer: MiniPlayerView) = repository.attachPlayer(miniPlayer)

    fun onStart() = repository.onStart()

    fun onStop() = repository.onStop()

    /**
     * The preroll goes first, once; playback starts after it (playNow).
     */
    fun requestPlay() {
        // When locked, a message is posted instead of the preroll. prerollShown stays false, so a
        // later unlocked request can still show the preroll.
        if (isLocked) {
            Logger.logD("$TAG: premium show without subscription, not played")
            _messageLiveData.value = R.string.premium_show_locked_playback
            return
        }
        val preroll = repository.getPreroll()
        // Example: the first request with a preroll posts it, and the next request, or any request
        // without a preroll, plays at once.
        if (preroll != null && !prerollShown) {
            prerollShown = true
            _prerollLiveData.value = preroll
        } else {
            playNow(null)
        }
    }

    /**
     * Plays the show, or the shown show when null.
     */
    fun playNow(newShow: ShowModel?) {
        // The new show is taken before the lock check, so the new show's premium flag is the one
        // that counts.
        newShow?.let { selectShow(it) }
        if (isLocked) {
            _messageLiveData.value = R.string.premium_show_locked_playback
            return
        }
        repository.play(show)
        _playStartLiveData.value = true
    }

    private fun selectShow(newShow: ShowModel) {
        show = newShow
        _showLiveData.value = newShow
        _downloadLiveData.value = repository.isDownloaded(newShow)
    }

    fun onPostSelected(post: PostModel) {
        // A post without a show does nothing.
        post.show?.let { playNow(it) }
    }

    fun getPosts(): ArrayList<PostModel>? = repository.getPosts(source)

    fun onFavoriteStationClicked() {
        // When the station was not in favourites, it is added and the on state is posted. When it
        // was, nothing is stored here and the off state is posted; removal is the separate
        // removeStationFromFavorites.
        val inFavorites = !repository.isStationInFavorites()
        if (inFavorites) {
            repository.addStationToFavorites()
        }
        postFavoriteStation(inFavorites)
    }

    private fun postFavoriteStation(inFavorites: Boolean) {
        _favoriteStationLiveData.value = Pair(inFavorites,
            if (inFavorites) R.drawable.ic_favorite_station_on_playback else R.drawable.ic_favorite_station_off_playback)
    }

    fun removeStationFromFavorites(station: com.sollavo.core.models.StationModel) =
        repository.removeStationFromFavorites(station)

    fun onReminderClicked() {
        // Posts whether the current show has a reminder. Without a show nothing is posted.
        show?.let { _reminderLiveData.value = repository.hasReminder(it) }
    }

    /**
     * A reminder is only for a show that has not started yet.
     */
    fun addReminder() {
        val current = show ?: return
        // startTime is compared with the clock in milliseconds. A show whose start time equals the
        // current time counts as started.
        if (current.startTime <= System.currentTimeMillis()) {
            _messageLiveData.value = R.string.reminder_show_started_playback
            return
        }
        repository.addReminder(current)
        _messageLiveData.value = R.string.reminder_added_playback
    }

    fun removeReminder() {
        val current = show ?: return
        repository.removeReminder(current)
        _messageLiveData.value = R.string.reminder_removed_playback
    }

    companion object {
        private const val TAG = "ExpandedPlayerViewModel"
        /**
         * Extra keys; handleIntent reads the show, source, date, subscription and autoplay ones.
         */
        const val AUTOPLAY_KEY = "com.sollavo.activities.expanded.AUTOPLAY"
        const val FROM_DEEP_LINK_KEY = "com.sollavo.activities.expanded.FROMDEEPLINK"
        const val SHOW_MODEL_KEY = "com.sollavo.activities.expanded.SHOW_MODEL_KEY"
        const val CAN_BE_USED_AS_HOME_KEY = "com.sollavo.activities.expanded.CAN_BE_USED_AS_HOME"
        const val USER_SUBSCRIBED_KEY = "com.sollavo.activities.expanded.USER_SUBSCRIBED_KEY"
        const val ADD_DATE_KEY = "com.sollavo.activities.expanded.ADD DATE"
        const val SOURCE_KEY = "source"
    }
}
