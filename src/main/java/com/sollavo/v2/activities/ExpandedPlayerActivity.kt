/*
 * Runs the full-screen player in one of two modes, chosen from the launch intent. With a video URL
 * extra it shows a YouTube fragment and a description page only. Otherwise it builds the mini
 * player, the description page, the action buttons and the posts list, and lets
 * ExpandedPlayerViewModel drive them through LiveData, handled here or by the small observer
 * classes beside it. Those observers call back into this activity's public members and preroll
 * fields. Like and dislike state goes through LikeDislikeManager, which answers through
 * onManagedLikeState.
 */
package com.sollavo.v2.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.android.youtube.player.YouTubePlayer
import com.nobexinc.v2.rc.R
import com.sollavo.core.clients.FavoritesManager
import com.sollavo.core.clients.LikeDislikeManager
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.Model
import com.sollavo.core.models.PostModel
import com.sollavo.core.models.Rating
import com.sollavo.core.models.ShowModel
import com.sollavo.core.models.StationModel
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.v2.adapter.ExpandedPlayerAdapter
import com.sollavo.v2.adapter.GenericListAdapter
import com.sollavo.v2.fragments.PlayerYouTubeFrag
import com.sollavo.v2.models.ExpandedPlayerViewModel
import com.sollavo.v2.presenters.repository.ExpandedPlayerRepository
import com.sollavo.v2.utils.FullPlayerUtils
import com.sollavo.v2.view.MiniPlayerView

/**
 * The expanded player: a pager of the player and the show's description, the like, dislike,
 * favourite-station, reminder and contact-the-show buttons, and the list of the source's posts.
 * Opened with a video (getVideoIntent) it shows the video and its description instead.
 */
class ExpandedPlayerActivity : TrackableActivity(), ExpandedPlayerAdapter.ExpandedAdapterViewCreatedListener,
    GenericListAdapter.GenericListListener, LikeDislikeManager.LikeDislikeManagerListener {

    /**
     * Created anew in each onCreate, before the mode check, so onStart and onStop have a view
     * model in both modes.
     */
    lateinit var expandedViewModel: ExpandedPlayerViewModel
    /**
     * Initialised only in player mode, so the isInitialized checks tell the two modes apart.
     */
    lateinit var miniPlayerView: MiniPlayerView
    lateinit var favoriteStationActions: ImageView

    /**
     * The preroll dialog builder and WebView, created and cleared by
     * ExpandedPlayerActivityPrerollObserver.
     */
    var prerollAdBuilder: AlertDialog.Builder? = null
    var prerollAdView: WebView? = null
    /**
     * Set back to true after each preroll. A tapped phone link sets it to false, so playback isn't
     * started when the preroll timer ends.
     */
    var shouldContinuePlayAfterPreroll = true

    private lateinit var descriptionView: View
    private var likeButton: ImageView? = null
    private var dislikeButton: ImageView? = null
    private var playlist: RecyclerView? = null
    /**
     * Takes this activity as its listener, so rating changes come back through onManagedLikeState.
     */
    private val likeDislikeManager = LikeDislikeManager(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_expanded_player)
        expandedViewModel = ExpandedPlayerViewModel(ExpandedPlayerRepository(applicationContext))

        // A video URL switches to video mode and returns early: no player views are built, no
        // observers are attached and handleIntent is not called.
        val videoUrl = intent.getStringExtra(VIDEO_URL_KEY)
        if (videoUrl != null) {
            setupVideo(videoUrl)
            return
        }
        // setupPlayer must come first because showDetails writes into miniPlayerView and
        // descriptionView whenever showLiveData emits.
        setupPlayer()
        setupObservers()
        expandedViewModel.handleIntent(intent.extras)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so that getIntent returns the new extras, both here and after recreate.
        setIntent(intent)
        // A video extra, or a current instance that never built the player, recreates the activity
        // so the mode is rebuilt from scratch. Otherwise the existing view model handles the new
        // extras.
        if (intent.hasExtra(VIDEO_URL_KEY) || !this::miniPlayerView.isInitialized) {
            recreate()
            return
        }
        (ExpandedPlayerActivityViewModelReference(this).get() as ExpandedPlayerViewModel).handleIntent(intent.extras)
    }

    override fun onStart() {
        super.onStart()
        // The view model's onStart and onStop follow the activity's in both modes.
        expandedViewModel.onStart()
    }

    override fun onStop() {
        expandedViewModel.onStop()
        super.onStop()
    }

    override fun getScrollView(): RecyclerView? {
        return playlist
    }

    private fun setupPlayer() {
        val pager = findViewById<ViewPager>(R.id.expandedPlayerPager)!!
        miniPlayerView = MiniPlayerView(this)
        // Play taps go to the view model rather than to the player view itself.
        miniPlayerView.setOnPlayClickListener(MiniPlayerView.OnPlayClickListener { expandedViewModel.requestPlay() })
        descriptionView = layoutInflater.inflate(R.layout.expanded_player_description, pager, false)
        // This activity is passed as the adapter's view-created listener, whose callbacks are
        // onMiniPLayerCreated and onDescriptionCreated.
        pager.adapter = ExpandedPlayerAdapter(this, miniPlayerView, descriptionView)

        favoriteStationActions = findViewById(R.id.favoriteStationActions)!!
        favoriteStationActions.setOnClickListener { expandedViewModel.onFavoriteStationClicked() }
        likeButton = findViewById(R.id.likeButton)
        // Each rating button first sets the manager's state and then calls manageLikeState. The
        // icons change only in onManagedLikeState.
        likeButton?.setOnClickListener {
            likeDislikeManager.changeLikeState(Rating.LIKE)
            likeDislikeManager.manageLikeState()
        }
        dislikeButton = findViewById(R.id.dislikeButton)
        dislikeButton?.setOnClickListener {
            likeDislikeManager.changeLikeState(Rating.DISLIKE)
            likeDislikeManager.manageLikeState()
        }
        findViewById<View>(R.id.reminderButton)!!.setOnClickListener { expandedViewModel.onReminderClicked() }
        findViewById<View>(R.id.contactShowButton)!!.setOnClickListener {
            // The contact screen gets a flag of 1 under PARCELABLE_SHOW_KEY and the current show,
            // which may be null, under SHOW_MODEL_KEY.
            startActivity(Intent(this, GetInTouchActivity::class.java)
                .putExtra("PARCELABLE_SHOW_KEY", 1).putExtra("SHOW_MODEL_KEY", expandedViewModel.show))
        }

        playlist = findViewById(R.id.expandedPlayerList)
        playlist?.layoutManager = LinearLayoutManager(this)
    }

    private fun setupObservers() {
        expandedViewModel.apply {
            // Each stream has its own observer, and most of them take this activity so they can
            // call back into it.
            showLiveData.observe(this@ExpandedPlayerActivity, Observer { showDetails(it) })
            playStartLiveData.observe(this@ExpandedPlayerActivity, ExpandedPlayerActivityPlayStartObserver(this@ExpandedPlayerActivity))
            prerollLiveData.observe(this@ExpandedPlayerActivity, ExpandedPlayerActivityPrerollObserver(this@ExpandedPlayerActivity))
            favoriteStationLiveData.observe(this@ExpandedPlayerActivity, ExpandedPlayerActivityFavoriteStationObserver(this@ExpandedPlayerActivity))
            downloadLiveData.observe(this@ExpandedPlayerActivity, ExpandedPlayerActivityDownloadObserver)
            reminderLiveData.observe(this@ExpandedPlayerActivity, ExpandedPlayerActivityReminderObserver(this@ExpandedPlayerActivity))
            // The message stream carries a string resource id. It is resolved through LocaleUtils
            // and shown with a single OK button that closes the dialog.
            messageLiveData.observe(this@ExpandedPlayerActivity, Observer {
                AlertDialog.Builder(this@ExpandedPlayerActivity)
                    .setMessage(LocaleUtils.getInstance().getString(it))
                    .setPositiveButton(LocaleUtils.getInstance().getString(R.string.ok_playback), ExpandedPlayerActivityDismissListener)
                    .show()
            })
        }
    }

    /**
     * The show on the player, the description page, the like state and the posts list.
     */
    private fun showDetails(show: ShowModel) {
        // Runs for every showLiveData emission and refreshes the title, player, description page,
        // rating target and posts list together.
        setToolbarTitle(show.name)
        miniPlayerView.setShow(show)
        // The description page shows the name, the date and the description, which falls back to
        // the summary when it is null or empty.
        descriptionView.findViewById<TextView>(R.id.descriptionTitle)!!.text = show.name
        // dateText may be null, and the empty string then clears any old date.
        descriptionView.findViewById<TextView>(R.id.descriptionDate)!!.text = expandedViewModel.dateText ?: ""
        descriptionView.findViewById<TextView>(R.id.descriptionText)!!.text =
            if (TextUtils.isEmpty(show.description)) show.summary else show.description

        // Only the live player rates the current song. Other player types, or a missing current
        // song, rate the show instead.
        val isLive = expandedViewModel.playerType == MiniPlayerView.PlayerType.LIVEPLAYER
        val song = if (isLive) SollavoDataStore.getInstance().playingSongs?.currentSong else null
        if (song != null) {
            miniPlayerView.setSong(song)
            // Favourite ids are prefixed by kind: a song with id 42 becomes "song:42", and a show
            // with id 7 becomes "show:7".
            likeDislikeManager.setFavModel(FavoritesManager.FavoriteModel("song:" + song.id, song.title, song.artist, song.imageUrl))
        } else {
            likeDislikeManager.setFavModel(FavoritesManager.FavoriteModel("show:" + show.id, show.name, show.summary, show.imageUrl))
        }

        // The posts are handed to the FullPlayerUtils singleton before setupList builds the list
        // adapter for this player type.
        FullPlayerUtils.getInstance().setPosts(expandedViewModel.getPosts())
        val adapter = FullPlayerUtils.getInstance().setupList(this, this, expandedViewModel.playerType)
        playlist?.adapter = adapter
        // A null adapter hides the list entirely.
        playlist?.visibility = if (adapter == null) View.GONE else View.VISIBLE
    }

    private fun setupVideo(url: String) {
        // Video mode shows the video container and hides the action row, so the like, favourite
        // and reminder buttons can't be reached.
        findViewById<View>(R.id.videoContainer)!!.visibility = View.VISIBLE
        findViewById<View>(R.id.expandedPlayerActions)!!.visibility = View.GONE
        val pager = findViewById<ViewPager>(R.id.expandedPlayerPager)!!
        descriptionView = layoutInflater.inflate(R.layout.expanded_player_description, pager, false)
        val title = intent.getStringExtra(VIDEO_TITLE_KEY)
        setToolbarTitle(title ?: "")
        descriptionView.findViewById<TextView>(R.id.descriptionTitle)!!.text = title
        descriptionView.findViewById<TextView>(R.id.descriptionText)!!.text = intent.getStringExtra(VIDEO_SUMMARY_KEY)
        // The pager adapter is built without a mini player, and onMiniPLayerCreated checks for
        // that case.
        pager.adapter = ExpandedPlayerAdapter(this, descriptionView)

        val videoFragment = PlayerYouTubeFrag.newInstance(url)
        // commitNow attaches the fragment synchronously, so init runs on a fragment that is
        // already in place.
        supportFragmentManager.beginTransaction().replace(R.id.videoContainer, videoFragment).commitNow()
        videoFragment.init(YouTubePlayer.OnInitializedListener {
            Logger.logD("$TAG : video player ready for $url")
        })
    }

    /**
     * The preroll observer calls this with null once its timer ends.
     */
    fun playNow(show: ShowModel?) {
        expandedViewModel.playNow(show)
    }

    fun removeFromFavorites(station: StationModel?) {
        Logger.logD("$TAG : remove the station from favorites")
        station?.let { expandedViewModel.removeStationFromFavorites(it) }
    }

    fun addReminderDialog() {
        // The dialog shows the show's name. Only the positive button calls the view model, while
        // cancel just dismisses.
        AlertDialog.Builder(this)
            .setTitle(LocaleUtils.getInstance().getString(R.string.add_reminder_title_playback))
            .setMessage(expandedViewModel.show?.name)
            .setPositiveButton(LocaleUtils.getInstance().getString(R.string.add_reminder_playback)) { _, _ -> expandedViewModel.addReminder() }
            .setNegativeButton(LocaleUtils.getInstance().getString(R.string.cancel_playback), ExpandedPlayerActivityDismissListener)
            .show()
    }

    fun removeReminderDialog() {
        // Same shape as the add dialog, with removeReminder on confirm.
        AlertDialog.Builder(this)
            .setTitle(LocaleUtils.getInstance().getString(R.string.remove_reminder_title_playback))
            .setMessage(expandedViewModel.show?.name)
            .setPositiveButton(LocaleUtils.getInstance().getString(R.string.remove_reminder_playback)) { _, _ -> expandedViewModel.removeReminder() }
            .setNegativeButton(LocaleUtils.getInstance().getString(R.string.cancel_playback), ExpandedPlayerActivityDismissListener)
            .show()
    }

    override fun onMiniPLayerCreated() {
        // In video mode miniPlayerView is never set, so nothing is attached.
        if (this::miniPlayerView.isInitialized) {
            expandedViewModel.attachPlayer(miniPlayerView)
        }
    }

    override fun onDescriptionCreated() {
        Logger.logD("$TAG : description page created")
    }

    override fun onManagedLikeState(mState: Rating?, withMessage: Boolean) {
        // A null rating leaves both icons off. LIKE lights only the like icon, and DISLIKE only
        // the dislike icon.
        likeButton?.setImageResource(if (mState == Rating.LIKE) R.drawable.ic_like_on_playback else R.drawable.ic_like_playback)
        dislikeButton?.setImageResource(if (mState == Rating.DISLIKE) R.drawable.ic_dislike_on_playback else R.drawable.ic_dislike_playback)
        // A toast appears only when one is asked for and the manager holds a message id other than
        // 0.
        if (withMessage && likeDislikeManager.resId != 0) {
            Toast.makeText(this, LocaleUtils.getInstance().getString(likeDislikeManager.resId), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only PostModel items act on a click; other models and null are ignored.
     */
    override fun onItemClick(model: Model?, position: Int) {
        (model as? PostModel)?.let { expandedViewModel.onPostSelected(it) }
    }

    override fun onItemClick(model: Model?, view: View?, position: Int) {
        onItemClick(model, position)
    }

    override fun showToast(text: String?) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * Left empty, so podcast results are not used on this screen.
     */
    override fun setPodcastsResult(result: String?) {
    }

    companion object {
        const val TAG = "ExpandedPlayerActivity"
        /**
         * Extras keys private to this screen. The URL key's presence picks video mode in onCreate
         * and forces a recreate in onNewIntent.
         */
        private const val VIDEO_URL_KEY = "com.sollavo.activities.expanded.VIDEO_URL"
        private const val VIDEO_TITLE_KEY = "com.sollavo.activities.expanded.VIDEO_TITLE"
        private const val VIDEO_SUMMARY_KEY = "com.sollavo.activities.expanded.VIDEO_SUMMARY"

        /**
         * Opens a video post in the player.
         */
        @JvmStatic
        fun getVideoIntent(context: Context?, url: String?, title: String?, summary: String?,
                           autoplay: Boolean, fromDeepLink: Boolean, canBeUsedAsHome: Boolean): Intent {
            // Alongside the video fields, it puts the autoplay, deep-link and home flags under the
            // view model's own keys.
            return Intent(context, ExpandedPlayerActivity::class.java).apply {
                putExtra(VIDEO_URL_KEY, url)
                putExtra(VIDEO_TITLE_KEY, title)
                putExtra(VIDEO_SUMMARY_KEY, summary)
                putExtra(ExpandedPlayerViewModel.AUTOPLAY_KEY, autoplay)
                putExtra(ExpandedPlayerViewModel.FROM_DEEP_LINK_KEY, fromDeepLink)
                putExtra(ExpandedPlayerViewModel.CAN_BE_USED_AS_HOME_KEY, canBeUsedAsHome)
            }
        }
    }
}
