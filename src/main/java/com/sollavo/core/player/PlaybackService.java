/*
 * Plays one show at a time as a started service, with commands arriving as intents in
 * onStartCommand. play picks the played show or the station's current show, waits through
 * fetchListener when neither is known yet, resolves Triton streams, and playStream loads the
 * chosen URL into the PlayerWrapper that getPlayer returns. The wrapper reports its states to
 * onStateChanged, which maps them to a PlaybackState. setPlaybackState then updates the foreground
 * notification and the static listeners. On-demand shows keep their position in
 * PreferenceSettings, keyed by stream URL, so a later load of the same URL seeks back to it.
 */
package com.sollavo.core.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.nobexinc.v2.rc.R;
import com.sollavo.core.clients.DataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.activities.ExpandedPlayerActivity;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.triton.TritonStreamResolver;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays the played show (PlaybackDataStore), else the station's live show, through the Cast player
 * when a Cast session is connected and the native player otherwise. Commands come from
 * PlaybackServiceHelper; the playback state goes to the PlaybackListeners and, while playing, to
 * the notification.
 */
public class PlaybackService extends Service implements PlayerWrapper.StateListener {
    private static final String TAG = "PlaybackService";
    /**
     * The same id is passed to every startForeground call, so each update replaces the one
     * playback notification.
     */
    private static final int NOTIFICATION_ID = 18651;
    private static final String CHANNEL_ID = "playback";

    public enum PlaybackState {
        STOPPED, LOADING, PLAYING, PAUSED
    }

    public interface PlaybackListener {
        void onPlaybackStateChanged(PlaybackState state);
    }

    /**
     * Set in onCreate and cleared in onDestroy, so the static helpers can ask about playback
     * without binding.
     */
    private static PlaybackService instance;
    /**
     * A copy-on-write set lets a listener add or remove listeners while setPlaybackState is
     * iterating, and adding the same listener twice keeps one entry.
     */
    private static final CopyOnWriteArraySet<PlaybackListener> listeners = new CopyOnWriteArraySet<>();

    private PlayerWrapper player;
    private ShowModel show;
    /**
     * Resolver for the current show's Triton stream, or null for a plain stream; the ERROR case
     * asks it for the next stream to try.
     */
    private TritonStreamResolver triton;
    private PlaybackState playbackState = PlaybackState.STOPPED;

    /**
     * The running service, or null when it is not running.
     */
    public static PlaybackService getInstance() {
        return instance;
    }

    public static void addPlaybackListener(PlaybackListener listener) {
        listeners.add(listener);
    }

    public static void removePlaybackListener(PlaybackListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Drops any fetch wait still pending, so a fetch that ends after the service is gone does
        // not call play on it.
        SollavoDataStore.getInstance().unregisterListener(fetchListener, SollavoDataStore.CONFIG_NOTIFICATION);
        SollavoDataStore.getInstance().unregisterListener(fetchListener, SollavoDataStore.CURRENT_SHOW_NOTIFICATION);
        if (player != null) {
            // The listener is cleared before reset, so any state the reset reports no longer
            // reaches onStateChanged.
            player.setStateListener(null);
            player.reset();
            player = null;
        }
        // Going to STOPPED takes the service out of the foreground and tells the listeners, unless
        // the state was already STOPPED.
        setPlaybackState(PlaybackState.STOPPED);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an action other than the three commands does nothing but log.
        String action = intent != null ? intent.getAction() : null;
        Logger.logD(TAG + ": command " + action);
        if (PlaybackServiceHelper.ACTION_PLAY.equals(action)) {
            play();
        } else if (PlaybackServiceHelper.ACTION_PAUSE.equals(action)) {
            pause();
        } else if (PlaybackServiceHelper.ACTION_STOP.equals(action)) {
            stop();
        }
        return START_NOT_STICKY;
    }

    public boolean checkInternetConnection() {
        return ConnectionListener.getInstatnce().checkConnection();
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public boolean isBuffering() {
        // A player counts as buffering while it is INITIALIZED or PREPARING, which matches the
        // states onStateChanged maps to LOADING.
        return player != null && (player.getState() == PlayerWrapper.State.PREPARING
                || player.getState() == PlayerWrapper.State.INITIALIZED);
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /**
     * The show being played, or null.
     */
    public ShowModel getShow() {
        return show;
    }

    private boolean isLive(ShowModel show) {
        // Only a show that is both endless and live counts as live; every other show is treated as
        // on-demand and gets its position saved and restored.
        return show.isEndless() && show.isLive();
    }

    /**
     * Goes on playing once the config's or the live show's fetch ends, or stops when it fails.
     */
    private final DataStore.ModelsListener fetchListener = new DataStore.ModelsListener() {
        @Override
        public void onModelFetched(String key, Object value) {
            // Unregistering first means each fetch triggers one play, and that play may register
            // again if it still has nothing to play.
            SollavoDataStore.getInstance().unregisterListener(this, key);
            play();
        }

        @Override
        public void onModelFetchFailed(String key, Throwable error) {
            SollavoDataStore.getInstance().unregisterListener(this, key);
            Logger.logE(TAG + ": nothing to play", error);
            stop();
        }
    };

    private void play() {
        // The show chosen in PlaybackDataStore comes first; only when none is set does the
        // station's current show get used.
        ShowModel requested = PlaybackDataStore.getInstance().getPlayedShow();
        if (requested == null) {
            if (SollavoDataStore.getInstance().getCurrentStationId() == null
                    && SollavoDataStore.getInstance().getConfig(false) == null) {
                // No station known yet (a fresh process): the config, whose first station is the default, comes first.
                SollavoDataStore.getInstance().registerListener(fetchListener, SollavoDataStore.CONFIG_NOTIFICATION);
                return;
            }
            requested = SollavoDataStore.getInstance().getCurrentShow();
            // The current show is stored as the played show, so later plays and getShow callers
            // see the same choice; when it is null nothing is stored and the next play looks
            // again.
            PlaybackDataStore.getInstance().setPlayedShow(requested);
            if (requested == null) {
                // Nothing cached (as in the fresh process that an alarm starts): the fetch's end goes on.
                SollavoDataStore.getInstance().registerListener(fetchListener, SollavoDataStore.CURRENT_SHOW_NOTIFICATION);
                return;
            }
        }
        // A show with no stream URL ends the service at once, because there is nothing for the
        // player to load.
        if (TextUtils.isEmpty(requested.getStreamUrl())) {
            Logger.logE(TAG + ": nothing to play");
            setPlaybackState(PlaybackState.STOPPED);
            stopSelf();
            return;
        }
        // The same show, only paused: it goes on where it was.
        if (player != null && requested.equals(show) && player.getState() == PlayerWrapper.State.PAUSED) {
            player.start();
            return;
        }
        // A repeated play for a show that is already started or preparing is ignored, so it does
        // not restart the stream.
        if (player != null && requested.equals(show) && (player.getState() == PlayerWrapper.State.STARTED
                || player.getState() == PlayerWrapper.State.PREPARING)) {
            return;
        }
        // The position is saved while show still holds the old show, so it is stored under the old
        // show's stream URL.
        savePosition();
        show = requested;
        setPlaybackState(PlaybackState.LOADING);
        if (TritonStreamResolver.isTritonStream(show.getStreamUrl())) {
            // The show is captured so a late answer from the resolver can be compared against the
            // show that asked for it.
            final ShowModel tritonShow = show;
            triton = new TritonStreamResolver(show.getStreamUrl());
            triton.resolve(new TritonStreamResolver.OnStreamListener() {
                @Override
                public void onStream(String stream) {
                    // The identity check drops a resolved stream when another play has switched to
                    // a different show while the resolver was working.
                    if (tritonShow == show)
                        playStream(stream);
                }
            });
        } else {
            // Clearing the resolver keeps an ERROR on a plain stream from falling back to an
            // earlier Triton show's streams.
            triton = null;
            playStream(show.getStreamUrl());
        }
    }

    private void playStream(String url) {
        if (TextUtils.isEmpty(url)) {
            // An empty URL stops the player and reports STOPPED, but unlike play's empty-URL case
            // the service itself keeps running.
            Logger.logE(TAG + ": no stream for " + show.getName());
            stopPlayer();
            return;
        }
        Logger.logD(TAG + ": play " + url);
        // getPlayer may swap the wrapper first; the player is then reset, given the URL, and
        // prepared asynchronously, and its state callbacks drive everything after that, including
        // the seek on PREPARED.
        PlayerWrapper wrapper = getPlayer();
        wrapper.reset();
        wrapper.setDataSource(url);
        wrapper.prepareAsync();
    }

    /**
     * The Cast player while a Cast session is connected, else the native player.
     */
    private PlayerWrapper getPlayer() {
        SessionManager sessionManager = getCastSessionManager();
        boolean cast = sessionManager != null;
        // The wrapper is replaced when its kind no longer matches the Cast session: for example, a
        // native player with a session now connected is detached, reset and dropped, and a
        // CastPlayerWrapper takes its place.
        if (player != null && (player instanceof CastPlayerWrapper) != cast) {
            player.setStateListener(null);
            player.reset();
            player = null;
        }
        if (player == null) {
            player = cast ? new CastPlayerWrapper(this, sessionManager) : new NativePlayerWrapper(this);
            player.setStateListener(this);
        }
        return player;
    }

    private SessionManager getCastSessionManager() {
        try {
            // Any exception from the Cast framework, such as one thrown when it cannot start, is
            // caught and leads to native playback.
            SessionManager sessionManager = CastContext.getSharedInstance(this).getSessionManager();
            CastSession session = sessionManager.getCurrentCastSession();
            if (session != null && session.isConnected())
                return sessionManager;
        } catch (Exception e) {
            Logger.logD(TAG + ": no Cast session, the native player plays (" + e.getMessage() + ")");
        }
        return null;
    }

    private void pause() {
        if (player != null) {
            // The position is saved before the pause, while the player still reports it.
            savePosition();
            player.pause();
        }
    }

    private void stop() {
        // stopSelf ends the started service, and onDestroy then releases the player.
        stopPlayer();
        stopSelf();
    }

    private void stopPlayer() {
        if (player != null) {
            savePosition();
            player.stop();
        }
        // The state becomes STOPPED even when there is no player, so the notification goes away in
        // every case.
        setPlaybackState(PlaybackState.STOPPED);
    }

    /**
     * An on-demand show keeps where it was left, to go on from there the next time.
     */
    private void savePosition() {
        // Live shows are skipped, and a position of zero or less is not written. For example, an
        // on-demand show paused at 90000 stores 90000 under its stream URL, and the next PREPARED
        // for that URL seeks to 90000.
        if (player == null || show == null || isLive(show))
            return;
        int position = player.getPosition();
        if (position > 0)
            PreferenceSettings.getInstance().setShowPosition(show.getStreamUrl(), position);
    }

    @Override
    public void onStateChanged(PlayerWrapper wrapper, PlayerWrapper.State state, String message) {
        Logger.logD(TAG + ": player state " + state + (message != null ? " (" + message + ")" : ""));
        switch (state) {
            case INITIALIZED:
            case PREPARING:
                setPlaybackState(PlaybackState.LOADING);
                break;
            case PREPARED:
                // Restores the saved position once the player is prepared, and only when one above
                // zero was stored.
                if (show != null && !isLive(show)) {
                    int position = PreferenceSettings.getInstance().getShowPosition(show.getStreamUrl());
                    if (position > 0)
                        wrapper.seekTo(position);
                }
                break;
            case STARTED:
                setPlaybackState(PlaybackState.PLAYING);
                break;
            case PAUSED:
                setPlaybackState(PlaybackState.PAUSED);
                break;
            case PLAYBACK_COMPLETE:
                if (show != null && !isLive(show))
                    PreferenceSettings.getInstance().setShowPosition(show.getStreamUrl(), 0);
                setPlaybackState(PlaybackState.STOPPED);
                break;
            case ERROR:
                // A Triton station goes on with its next stream until none is left.
                String next = triton != null ? triton.getNextStream() : "";
                if (!TextUtils.isEmpty(next)) {
                    playStream(next);
                } else {
                    // The last action is set to stop so PlaybackServiceHelper reports a stop after
                    // a failure that no command caused.
                    PlaybackServiceHelper.setLastAction(PlaybackServiceHelper.ACTION_STOP);
                    setPlaybackState(PlaybackState.STOPPED);
                }
                break;
            case IDLE:
            case STOPPED:
                setPlaybackState(PlaybackState.STOPPED);
                break;
        }
    }

    private void setPlaybackState(PlaybackState state) {
        // Repeats are dropped, so the notification and the listeners hear only real changes of
        // state.
        if (playbackState == state)
            return;
        playbackState = state;
        updateNotification();
        for (PlaybackListener listener : listeners) {
            listener.onPlaybackStateChanged(state);
        }
    }

    private void updateNotification() {
        // STOPPED removes the notification along with foreground status; PAUSED leaves the
        // foreground but keeps the notification shown.
        if (playbackState == PlaybackState.STOPPED) {
            stopForeground(true);
            return;
        }
        if (playbackState == PlaybackState.PAUSED) {
            stopForeground(false);
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. Creating one again with the same id updates it
        // instead of making a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    LocaleUtils.getInstance().getString(R.string.playback_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, ExpandedPlayerActivity.class);
        // FLAG_IMMUTABLE is only passed from Android M on, the first level that has it.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        // With no show, the station name stands in as the title, as well as being the text.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_playback)
                .setContentTitle(show != null ? show.getName() : SollavoDataStore.getInstance().getCurrentStationName())
                .setContentText(SollavoDataStore.getInstance().getCurrentStationName())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, flags))
                .setOngoing(true)
                .build();
        // Only LOADING and PLAYING reach this point, so the service is in the foreground while
        // loading or playing.
        startForeground(NOTIFICATION_ID, notification);
    }
}
