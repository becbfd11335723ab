/*
 * Drives playback on a Cast receiver through RemoteMediaClient while keeping the PlayerWrapper
 * state machine in step. Load requests are built from the show held in PlaybackDataStore, with
 * station name, strapline and logo for endless live shows, and the show's own name, text and image
 * otherwise. Remote player status callbacks are mapped onto wrapper states, and the
 * internalLoading flag marks a load or buffering in progress so that an idle report in between
 * reads as PREPARING. Session end, suspend and failure callbacks all route into forcedStop. Most
 * control calls act only when the current wrapper state is in an allowed set.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallbacks;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.clients.PlaybackDataStore;
import com.sollavo.core.models.ShowModel;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.EnumSet;

public class CastPlayerWrapper extends PlayerWrapper implements RemoteMediaClient.Listener, SessionManagerListener<Session> {
    private Context context;
    private static final String TAG = "CastPlayerWrapper";
    /**
     * Fixed at construction to the client of the session that was current then.
     */
    private RemoteMediaClient _remoteMediaClient;
    private SessionManager _sessionManager;
    private float _currentVolume;
    /**
     * True from a load request until its callback, and after a buffering report; cleared by pause,
     * stop and both load callbacks.
     */
    private boolean internalLoading;

    public CastPlayerWrapper(Context ctx, SessionManager sessionManager) {
        super(ctx);

        internalLoading = false;
        context = ctx;
        _sessionManager = sessionManager;
        if (_sessionManager != null)
            _sessionManager.addSessionManagerListener(this);
        // The session manager must already hold a current cast session, since its remote client is
        // taken here.
        _remoteMediaClient = sessionManager.getCurrentCastSession().getRemoteMediaClient();
        _remoteMediaClient.addListener(this);
    }

    private MediaInfo createMediaInfo(ShowModel showModel) {
        // Live means both endless and live; any other show is treated as on-demand content with
        // its own artwork and texts.
        boolean isLive = showModel.isEndless() && showModel.isLive();

        //first we get the station's name, strapline and logo
        String stationName = SollavoDataStore.getInstance().getCurrentStationName();
        String artistName = SollavoDataStore.getInstance().getCurrentStationInfo().getStrapline();
        String artworkUrl = "";
        try {
            artworkUrl = AppConfigDataStore.getInstance().getStationLogoUrl();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //then if it is not a live stream we use the show's own image and texts
        if(!isLive) {
            // For an on-demand show the show's image replaces the station logo fetched above.
            artworkUrl = showModel != null ? showModel.getImageUrl() : AppConfigDataStore.getInstance().getStationLogoUrl();
            stationName = showModel.getName();
            // The summary is preferred, with the description used when the summary is empty.
            artistName = TextUtils.isEmpty(showModel.getSummary()) ? showModel.getDescription() : showModel.getSummary();
        }

        int streamType = isLive ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED;
        //set correct content type
        String contentType = "audio/mpeg";
        // The extension is read from the url's path, so a query string does not hide it.
        String path = String.valueOf(Uri.parse(_streamUrl).getPath());
        // For "/live/stream.m3u8" this gives "m3u8" and the HLS content type; a path with no dot
        // yields the whole path, so the content type stays audio/mpeg.
        String extension = path.substring(path.lastIndexOf(".") + 1);
        if (extension.equals("m3u8")) {
            contentType = "application/x-mpegURL";
        }

        //set media metadata
        MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        // The title and album-artist slots both carry the station or show name, and the subtitle
        // and album-title slots carry the strapline or show text.
        mediaMetadata.putString(MediaMetadata.KEY_TITLE, stationName);
        mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, artistName);
        mediaMetadata.putString(MediaMetadata.KEY_ALBUM_ARTIST, stationName);
        mediaMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE, artistName);
        mediaMetadata.addImage(new WebImage(Uri.parse(artworkUrl)));
        mediaMetadata.addImage(new WebImage(Uri.parse(artworkUrl)));

        return new MediaInfo.Builder(_streamUrl)
                .setContentType(contentType)
                .setStreamType(streamType)
                .setMetadata(mediaMetadata)
                .build();
    }

    private void startRemotePlaying(ShowModel showModel, int startPosition, boolean autoPlay) {
        MediaLoadOptions.Builder builder = new MediaLoadOptions.Builder()
                .setAutoplay(autoPlay)
                .setPlayPosition(startPosition);
        MediaLoadOptions mediaLoadOptions = builder.build();


        // Builds the media info from the current _streamUrl, so callers must set the url first.
        PendingResult<RemoteMediaClient.MediaChannelResult> res = _remoteMediaClient.load(createMediaInfo(showModel), mediaLoadOptions);
        // Set right after the load is sent so that an IDLE status arriving before the result is
        // reported as PREPARING rather than IDLE.
        internalLoading = true;
        res.setResultCallback(new ResultCallbacks<RemoteMediaClient.MediaChannelResult>() {
            @Override
            public void onSuccess(@NonNull RemoteMediaClient.MediaChannelResult remoteMediaResponse) {
                Log.d(TAG, "Chromecast connected successfully");
                setState(State.STARTED);
                // Records play as the last action so the playback helper matches the remote
                // player.
                if (!PlaybackServiceHelper.getLastAction().equals(PlaybackServiceHelper.ACTION_PLAY)) {
                    PlaybackServiceHelper.setLastAction(PlaybackServiceHelper.ACTION_PLAY);
                }
                internalLoading = false;
            }

            @Override
            public void onFailure(@NonNull Status status) {
                Log.e(TAG, "Chromecast connection failed." + status.getStatusMessage());
                internalLoading = false;
                setState(State.STOPPED);
            }
        });
        // Set after the callback is attached; the state is PREPARING until the result or a status
        // update changes it.
        setState(State.PREPARING);
    }

    @Override
    public void bufferingOnLooseConnection() {
        internetGone = true;
    }

    @Override
    public void changePlayedUrl(String url) {
        Log.d(TAG, "Change stream url");
        _streamUrl = url;
        ShowModel showModel = PlaybackDataStore.getInstance().getPlayedShow();
        int startPosition = 0;
        boolean isLive = showModel.isEndless() && showModel.isLive();
        if (!isLive) {
            //non-live shows resume from the saved position
            startPosition = PreferenceSettings.getInstance().getShowPosition(showModel.getStreamUrl());
        }
        startRemotePlaying(showModel, startPosition, true);
    }

    @Override
    public void connectionBack() {
        internetGone = false;
    }

    @Override
    public void forcedStop() {
        // The remote player is only paused when a session is connected, but the state and last
        // action are set to stopped in every case.
        if (_remoteMediaClient != null && isConnected())
            _remoteMediaClient.pause();

        Log.e(TAG, "Forced stop");
        setState(State.STOPPED);
        PlaybackServiceHelper.setLastAction(PlaybackServiceHelper.ACTION_STOP);
    }

    @Override
    public int getBufferedPosition() {
        // Reports the end of the live seekable range as the buffered position.
        return (int) _remoteMediaClient.getApproximateLiveSeekableRangeEnd();
    }

    @Override
    public String getDataSource() {
        return _streamUrl;
    }

    @Override
    public int getDuration() {
        if (_remoteMediaClient != null) {
            // Outside these states, or when the client throws, -1 stands for an unknown duration.
            if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
                try {
                    return (int) _remoteMediaClient.getStreamDuration();
                } catch (Exception e) {
                    return -1;
                }
            }
        }
        return -1;
    }

    @Override
    public int getPosition() {
        if (_remoteMediaClient != null) {
            if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
                int duration = getDuration();

                // After completion the position is pinned to the duration, so a finished 300000
                // duration reads as 300000 instead of whatever the client reports.
                if (_currentState == State.PLAYBACK_COMPLETE && duration >= 0)
                    return duration;

                try {
                    return (int) _remoteMediaClient.getApproximateStreamPosition();
                } catch (Exception e) {
                    return -1;
                }
            }
        }
        return -1;
    }

    @Override
    public float getVolume() {
        return _currentVolume;
    }

    public boolean isConnected() {
        // Connected only when a session manager exists, it has a current cast session, and that
        // session reports connected.
        boolean connected = _sessionManager != null && _sessionManager.getCurrentCastSession() != null && _sessionManager.getCurrentCastSession().isConnected();
        Log.d(TAG, "Is Case Connected = " + connected);

        if (connected)
            return true;
        else return false;
    }

    @Override
    public boolean isPlaying() {

        if (!isConnected()) {
            return false;
        }

        if (_remoteMediaClient == null) {
            return false;
        }

        if (_sessionManager == null || _sessionManager.getCurrentCastSession() == null) {
            return false;
        }
        // An ERROR state reports not playing even if the remote client says it is.
        if (_currentState == State.ERROR)
            return false;

        return _remoteMediaClient.isPlaying();
    }

    @Override
    public boolean isSeekEnabled() {
        ShowModel selectedShow = PlaybackDataStore.getInstance().getPlayedShow();
        if (selectedShow == null) {
            return false;
        }
        // Endless live shows cannot be seeked; with no played show, seeking is off as well.
        if (selectedShow.isEndless() && selectedShow.isLive()) {
            return false;
        }
        return true;
    }

    @Override
    public void onAdBreakStatusUpdated() {

    }

    @Override
    public void onMetadataUpdated() {
        Log.e(TAG, "onMetadataUpdated = " + _remoteMediaClient.getMediaInfo());
    }

    @Override
    public void onPreloadStatusUpdated() {

    }

    @Override
    public void onQueueStatusUpdated() {

    }

    @Override
    public void onSendingRemoteMediaRequest() {

    }

    @Override
    public void onSessionEnded(Session session, int i) {

    }

    @Override
    public void onSessionEnding(Session session) {
        // Session ending, resume failure, start failure and suspension all stop playback the same
        // way.
        forcedStop();
    }

    @Override
    public void onSessionResumeFailed(Session session, int i) {
        forcedStop();
    }

    @Override
    public void onSessionResumed(Session session, boolean b) {

    }

    @Override
    public void onSessionResuming(Session session, String s) {

    }

    @Override
    public void onSessionStartFailed(Session session, int i) {
        forcedStop();
    }

    @Override
    public void onSessionStarted(Session session, String s) {

    }

    @Override
    public void onSessionStarting(Session session) {

    }

    @Override
    public void onSessionSuspended(Session session, int i) {
        forcedStop();
    }

    @Override
    public void setInternetLost(boolean isIt) {

    }

    @Override
    public void onStatusUpdated() {
        switch (_remoteMediaClient.getPlayerState()) {
            case MediaStatus.PLAYER_STATE_IDLE:
                // A PREPARING state is kept as is; otherwise the helper's buffering or playing
                // flags, or a pending internal load, turn IDLE into PREPARING.
                if (getState() != PlayerWrapper.State.PREPARING) {
                    if (PlaybackServiceHelper.isBuffering() || PlaybackServiceHelper.isPlaying() || internalLoading) {
                        setState(PlayerWrapper.State.PREPARING);
                        Log.d(TAG, "Current State is PREPARING");
                    } else {
                        setState(PlayerWrapper.State.IDLE);
                        Log.d(TAG, "Current State is IDLE");
                    }
                }
                break;
            case MediaStatus.PLAYER_STATE_PLAYING:
                setState(PlayerWrapper.State.STARTED);
                Log.d(TAG, "Current State is PLAYING");
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                Log.d(TAG, "Current Cast state is PAUSED");
                setState(PlayerWrapper.State.PAUSED);
                // A pause made on the receiver side is recorded as the last action too.
                PlaybackServiceHelper.setLastAction(PlaybackServiceHelper.ACTION_PAUSE);
                Log.d(TAG, "Current player state is PAUSED");
                break;
            case MediaStatus.PLAYER_STATE_UNKNOWN:
                setState(PlayerWrapper.State.IDLE);
                Log.d(TAG, "Current State is UNKNOWN");
                break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
                setState(PlayerWrapper.State.PREPARING);
                // Marks loading so that an IDLE report right after buffering stays PREPARING.
                internalLoading = true;
                Log.d(TAG, "Current State is PREPARING");
                break;
        }
    }

    @Override
    public void pause() {
        try {
            if (EnumSet.of(State.STARTED, State.PAUSED).contains(_currentState)) {
                // Without a media session on the receiver, the media is loaded again without
                // autoplay so that it sits paused.
                if (_remoteMediaClient.hasMediaSession()) {
                    _remoteMediaClient.pause();
                    internalLoading = false;
                } else {
                    prepareAsync(false);
                }
                Log.d(TAG, "pause pressed");
                // The state becomes PAUSED on both branches, even while the reload is still in
                // progress.
                setState(State.PAUSED);
            }
        } catch (Exception e) {
            Log.e(TAG, "pause error - " + e);
        }
    }

    @Override
    public void prepareAsync() {
        // The no-argument form always asks for autoplay.
        prepareAsync(true);
    }

    @Override
    public void release() {
        Log.d(TAG, "release()");
    }

    @Override
    public void reset() {
        if (!_currentState.equals(State.IDLE)) {
            Log.d(TAG, "reset()");
            // release only logs here, so reset just moves the state to IDLE when it is not there
            // already.
            release();
            setState(State.IDLE);
        }
    }

    @Override
    public int rewinds(float speed) {
        // The speed is ignored and the current position is returned unchanged.
        return getPosition();
    }

    @Override
    public void seekTo(int position) {
        // Unlike setPosition, STOPPED is not accepted here.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _remoteMediaClient.seek(position);
        }
    }

    @Override
    public void setDataSource(String dataSource) {
        // The url can only change while IDLE; in other states the request is logged and dropped.
        if (_currentState == State.IDLE) {
            _streamUrl = dataSource;
        } else
            Log.d(TAG, "Can't set stream URL while player in state " + _currentState);
    }

    @Override
    public void setPlayingSpeed(float speed, float pitch) {

    }

    @Override
    public void setPosition(int seconds) {
        Log.d(TAG, "MPS setPosition position: " + seconds + " player=" + _remoteMediaClient + " _currentState=" + _currentState);
        if (_remoteMediaClient != null) {
            if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
                try {
                    // In STOPPED only this seek runs; in the other listed states seekTo below
                    // sends a second seek to the same position.
                    _remoteMediaClient.seek(seconds);
                } catch (Exception e) {
                    Log.e(TAG, "MPS seekTo exception: " + e);
                }
            }
        }
        seekTo(seconds);
    }

    @Override
    public void setStateListener(StateListener listener) {
        super.setStateListener(listener);

        // A listener registers this wrapper for session events, and a null listener unregisters
        // it.
        if (listener != null) {
            if (_sessionManager != null)
                _sessionManager.addSessionManagerListener(this);
        } else {
            if (_sessionManager != null)
                _sessionManager.removeSessionManagerListener(this);
        }

    }

    @Override
    public void setVolume(float volumeLeft, boolean rampVolume) {
        // The volume is sent to the receiver and cached, and getVolume returns the cached value.
        _remoteMediaClient.setStreamVolume(volumeLeft);
        _currentVolume = volumeLeft;
    }

    @Override
    public void start() {
        Log.d(TAG, "start() with State = " + _currentState);
        // Play is only sent from states where media is loaded; otherwise the call is just logged.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _remoteMediaClient.play();
            setState(State.STARTED);

        }
    }

    @Override
    public void stop() {
        // When no session is connected the state is still forced to STOPPED without contacting the
        // receiver.
        if (isConnected()) {
            Log.d(TAG, "Cast player wrapper. stop()");
            if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE, State.PREPARING).contains(_currentState)) {
                _remoteMediaClient.pause();
                Log.d(TAG, "CastPlayerWrapper.stop() with State = " + _currentState);
                setState(State.STOPPED);
            }
        } else {
            setState(State.STOPPED);
        }
        internalLoading = false;
    }

    @Override
    public void prepareAsync(boolean play) {
        // Without a url, a session manager or a current session, nothing is loaded and the state
        // stays unchanged.
        if (_streamUrl == null || _sessionManager == null || _sessionManager.getCurrentCastSession() == null) {
            if (_streamUrl == null) {
                Log.e(TAG, "Stream url cannot be null");
            }
            if (_sessionManager == null) {
                Log.e(TAG, "Chromecast does not connected. SasstionManager is null.");
            }
            if (_sessionManager.getCurrentCastSession() == null) {
                Log.e(TAG, "Chromecast does not connected. Current session is null. Please make connection");
            }
            return;
        }
        try {
            // The cached volume is reset to full without sending a volume change to the receiver.
            _currentVolume = 1.0f;
            if (_remoteMediaClient == null)
                return;

            ShowModel selectedShow = PlaybackDataStore.getInstance().getPlayedShow();
            int startPosition = 0;

            if (selectedShow != null) {
                if (!(selectedShow.isEndless() && selectedShow.isLive())) {
                    startPosition = PreferenceSettings.getInstance().getShowPosition(selectedShow.getStreamUrl());
                    if (_remoteMediaClient.getMediaInfo() != null) {
                        try {
                            // The further of the two positions wins, so a saved 120000 and a
                            // remote position of 150000 resume at 150000.
                            if (_remoteMediaClient.getApproximateStreamPosition() > startPosition)
                                startPosition = (int) _remoteMediaClient.getApproximateStreamPosition();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Log.e(TAG, "Could not get position from remote player");
                        }
                    }
                }

                if (play) {
                    startRemotePlaying(selectedShow, startPosition, true);
                } else {
                    startRemotePlaying(selectedShow, startPosition, false);
                }
            } else
                setState(State.STOPPED);

        } catch (Exception e) {
            Log.e(TAG, "prepareAsync() error - " + e);
        }
    }
}
