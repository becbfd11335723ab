/*
 * Wraps Android's MediaPlayer behind PlayerWrapper and keeps the base class's _currentState in
 * step with each call and callback. A source normally moves through setDataSource (only in IDLE),
 * prepareAsync (INITIALIZED or STOPPED), the prepared callback with an optional auto start, then
 * start, pause, stop and seek, each ignored or rejected outside its allowed states. With the
 * resolver enabled, the path goes through RedirectResolver first and OnFinished sets the data
 * source. The MediaPlayer is created lazily and dropped by release, so reset or changePlayedUrl
 * move playback onto a fresh instance. The internetGone flag is shared with the connection
 * callbacks and getPosition.
 */
package com.sollavo.core.player;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.sollavo.core.utils.Logger;
import com.sollavo.core.utils.RedirectResolver;

import java.io.IOException;
import java.util.EnumSet;

public class NativePlayerWrapper extends PlayerWrapper implements RedirectResolver.OnRedirectHandler {
    private final static float GRANULARITY = 100.0f;
    /**
     * Points back at this instance so the anonymous listeners below can reach its hooks and
     * setState.
     */
    private NativePlayerWrapper _wrapper;
    /**
     * Last source given to setDataSource or changePlayedUrl; getDataSource returns it, and
     * OnFinished falls back to it when the resolver reports no URI.
     */
    private String _initialPath;
    /**
     * Created by getPlayer() and set to null by release(); the next getPlayer() call builds a new
     * instance.
     */
    private MediaPlayer _player;
    /**
     * When true, setDataSource only records the path and prepareAsync resolves redirects before
     * OnFinished sets the source on the player.
     */
    private boolean _useResolver;
    private RedirectResolver _resolver;
    /**
     * Set true by reset() and false by onInfo on MEDIA_INFO_NOT_SEEKABLE; isSeekEnabled reports
     * it.
     */
    private boolean _seekable;
    /**
     * Last value given to setVolume, reset to 1.0 whenever getPlayer() creates an instance;
     * getVolume reads it even when no player exists.
     */
    private float _currentVolume;
    private boolean shouldAutoPlay;

    /**
     * Builds the first MediaPlayer right away and attaches the listeners to it.
     */
    public NativePlayerWrapper(Context context) {
        super(context);
        _wrapper = this;
        _useResolver = false;
        registerListeners(getPlayer());
    }

    /**
     * Returns the current player, creating one on first use or after release(). The partial wake
     * lock keeps the CPU running while audio plays with the screen off.
     */
    private MediaPlayer getPlayer() {
        if (_player == null) {
            _player = new MediaPlayer();
            _player.setWakeMode(_context, PowerManager.PARTIAL_WAKE_LOCK);
            _currentVolume = 1.0f;
        }
        return _player;
    }

    /**
     * Records PREPARED before the onPrepared hook runs, so the hook already sees the new state.
     */
    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            Logger.logD("on prepared");
            setState(State.PREPARED);
            _wrapper.onPrepared(mediaPlayer);
            internetGone = false;
            // prepareAsync() sets this to true, and prepareAsync(boolean) then overwrites it, so
            // prepareAsync(false) prepares without starting.
            if (shouldAutoPlay) {
                _player.start();
                _wrapper.setState(State.STARTED);
            }
        }
    };
    /**
     * The hook runs before the state becomes PLAYBACK_COMPLETE, so it still sees the previous
     * state.
     */
    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            Logger.logD("on completion");
            _wrapper.onCompletion(mediaPlayer);
            _wrapper.setState(State.PLAYBACK_COMPLETE);
        }
    };
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
            Logger.logD("on buffering update");
            _wrapper.onBufferingUpdate(mediaPlayer, percent);
        }
    };
    /**
     * Errors with what -38, or MEDIA_ERROR_UNKNOWN with extra -38, reach setState with the message
     * "silent"; all others pass null. Returning true marks the error as handled, so MediaPlayer
     * does not go on to call the completion listener.
     */
    private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            Logger.logE(String.format("Native player failed [%d]:[%d]", what, extra));
            final String message;
            if ((what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == -38) || what == -38) {
                message = "silent";
            } else {
                message = null;
            }

            _wrapper.onError(mediaPlayer, what, extra);
            _wrapper.setState(State.ERROR, message);
            return true;
        }
    };
    private MediaPlayer.OnInfoListener mOnInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
            Logger.logD(String.format("on info, what: [%d], extra: [%d]", what, extra));
            return _wrapper.onInfo(mediaPlayer, what, extra);
        }
    };

    /**
     * Setting a listener replaces the previous one, so the repeated calls from prepareAsync and
     * start do not stack callbacks.
     */
    private void registerListeners(MediaPlayer player) {
        player.setOnPreparedListener(mOnPreparedListener);
        player.setOnCompletionListener(mOnCompletionListener);
        player.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
        player.setOnErrorListener(mOnErrorListener);
        player.setOnInfoListener(mOnInfoListener);
    }

    // Stops the player if it is still preparing after 5 seconds without internet connection
    private void startAutoStopper() {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, and the check runs on that thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The check happens when the delay ends: if preparation finished, or the
                // connection is back, nothing happens. Otherwise stop() records STOPPED and the
                // state is then forced to ERROR.
                if (NativePlayerWrapper.this._currentState == State.PREPARING && !PlaybackService.getInstance().checkInternetConnection()) {
                    stop();
                    setState(State.ERROR);
                }
            }
        }, 5000);
    }

    /**
     * Null-tolerant because release() may run after _player is already gone.
     */
    private void unregisterListeners(MediaPlayer player) {
        if (player == null) {
            return;
        }

        player.setOnPreparedListener(null);
        player.setOnCompletionListener(null);
        player.setOnBufferingUpdateListener(null);
        player.setOnErrorListener(null);
        player.setOnInfoListener(null);
    }

    @Override
    public void OnRedirect(Uri from, Uri to, int responseCode) {
    }

    @Override
    public boolean shouldFollow(Uri uri) {
        return true;
    }

    /**
     * Called by the resolver once redirects are followed. A null URI falls back to _initialPath;
     * otherwise the path comes from the MediaStore lookup, which yields "" on failure. Exceptions
     * are only logged, and the state stays as prepareAsync() left it.
     */
    @Override
    public void OnFinished(Uri uri) {
        try {
            String uriPath = null;
            if (uri == null) {
                uriPath = _initialPath;
            } else {
                uriPath = getRealPathFromURI(_context, uri);
            }
            getPlayer().setDataSource(uriPath);
            getPlayer().prepareAsync();
        } catch (IOException e) {
            Logger.logE("Failed to set data source to MediaPlayer", e);
        } catch (IllegalStateException e) {
            Logger.logE("Failed to set data source to MediaPlayer", e);
        }
    }

    @Override
    public void bufferingOnLooseConnection() {
        Logger.logD("Internet connection gone");
        Logger.logE("ERROR: Native player. Internet connection gone. Player state: " + _wrapper.getState());
        // Already PREPARING or ERROR means there is nothing further to mark.
        if (EnumSet.of(State.PREPARING, State.ERROR).contains(_wrapper.getState())) {
            return;
        }

        // The flag lets getPosition keep reading the player while the state shows PREPARING.
        internetGone = true;
        _wrapper.setState(State.PREPARING);
    }

    @Override
    public void connectionBack() {
        internetGone = false;
    }

    /**
     * Only records PAUSED, one of the states start() accepts; the MediaPlayer itself is not paused
     * here.
     */
    public void internetGain() {
        setState(State.PAUSED);
    }

    @Override
    public void forcedStop() {
        Logger.logD("forcedStop()");
        // Stops only in the states that stop() accepts.
        stop();
    }

    @Override
    public void changePlayedUrl(String uri) {
        if (!TextUtils.isEmpty(uri)) {
            _initialPath = uri;
            // Stop before release() so the old stream halts; an idle, unprepared or failed player
            // has nothing to stop. release() nulls _player, so the next getPlayer() call builds a
            // fresh instance.
            if (!EnumSet.of(State.IDLE, State.INITIALIZED, State.ERROR).contains(_currentState))
                getPlayer().stop();
            release();
            try {
                getPlayer().setDataSource(uri);
                // The new instance has no listeners, so they are attached again before
                // prepareAsync.
                registerListeners(getPlayer());
                // Unlike prepareAsync(), no auto-stopper is started, and shouldAutoPlay keeps its
                // last value, so that value decides whether onPrepared starts playback.
                setState(State.PREPARING);
                getPlayer().prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                // _initialPath already holds the new URI even when switching fails.
                setState(State.ERROR);
            }
        } else {
            Log.e("NativePlayerWrapper", "Change the show, but stream in empty or null");
        }

    }

    @Override
    public boolean isSeekEnabled() {
        return _seekable;
    }

    /**
     * Its result is not used; the error listener always returns true.
     */
    private boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        return false;
    }

    /**
     * Only MEDIA_INFO_NOT_SEEKABLE is acted on; returning false reports the info as not handled.
     */
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE) {
            _seekable = false;
        }
        return false;
    }

    /**
     * Looks up the DATA column of the first row for the content URI. Any failure, such as a null
     * cursor or an empty result, is caught and yields "".
     */
    public String getRealPathFromURI(Context context, Uri contentUri) throws NullPointerException {
        Cursor cursor = null;
        String result;
        try {
            String[] proj = {MediaStore.Audio.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
            cursor.moveToFirst();
            result = cursor.getString(column_index);
        } catch (Exception e) {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception closeException) {
                    closeException.printStackTrace();
                    // A failed close returns "" at once, without printing the original exception.
                    return "";
                }
            }
            e.printStackTrace();
            return "";
        }
        try {
            if (cursor != null) {
                cursor.close();
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when closing the cursor throws after the read, which discards the value
        // that was read.
        return "";
    }

    /**
     * Empty hooks called from the listeners, for subclasses to override.
     */
    public void onCompletion(MediaPlayer mediaPlayer) {
    }

    public void onPrepared(MediaPlayer mediaPlayer) {
    }

    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
    }

    @Override
    public String getDataSource() {
        return _initialPath;
    }

    @Override
    public void setDataSource(String uri) {
        // A source is accepted only in IDLE, so a wrapper that already has one needs reset()
        // first.
        if (_currentState != State.IDLE) {
            return;
        }

        try {
            // Stored before the attempt, so getDataSource reports the path even when setting it
            // fails.
            _initialPath = uri;
            if (!_useResolver) {
                // Clears any previous source on the MediaPlayer before the new one is set.
                getPlayer().reset();
                getPlayer().setDataSource(uri);
            }
            setState(State.INITIALIZED);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            setState(State.ERROR);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            setState(State.ERROR);
        } catch (IOException e) {
            e.printStackTrace();
            setState(State.ERROR);
        }
    }

    @Override
    public void prepareAsync(boolean isPlay) {
        prepareAsync();
        this.shouldAutoPlay = isPlay;
    }

    @Override
    public void prepareAsync() {
        shouldAutoPlay = true;
        Logger.logD("prepareAsync()");
        // Outside INITIALIZED or STOPPED the call does nothing beyond setting shouldAutoPlay.
        if (EnumSet.of(State.INITIALIZED, State.STOPPED).contains(_currentState)) {
            registerListeners(getPlayer());
            setState(State.PREPARING);
            // Starts the 5-second check against a preparation that hangs without connectivity.
            startAutoStopper();
            internetGone = false;

            if (_useResolver) {
                _resolver = new RedirectResolver(Uri.parse(_initialPath));
                _resolver.setOnRedirectHandler(this);
                _resolver.start();
            } else {
                // getPlayer() in the line above guarantees _player is set here.
                _player.prepareAsync();
            }
        }
    }

    @Override
    public void start() {
        Logger.logD("start()");
        // From PLAYBACK_COMPLETE, MediaPlayer.start() plays again from the beginning.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            registerListeners(getPlayer());

            getPlayer().start();
            setState(State.STARTED);

            internetGone = false;
        }

    }

    @Override
    public boolean isPlaying() {
        Logger.logD("isPlaying()");
        // Avoids asking the MediaPlayer while it is in an error state; false when there is no
        // player.
        if (_player != null && _currentState != State.ERROR) {
            return _player.isPlaying();
        }

        return false;
    }

    @Override
    public void stop() {
        Logger.logD("stop()");
        // PREPARING is included so a pending prepareAsync can be stopped; STOPPED is accepted
        // again as a no-op repeat.
        if (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE, State.PREPARING).contains(_currentState)) {
            _player.stop();
            setState(State.STOPPED);
        }
    }

    @Override
    public void pause() {
        Logger.logD("pause()");
        // PAUSED is included so a repeated pause is accepted.
        if (EnumSet.of(State.STARTED, State.PAUSED).contains(_currentState)) {
            _player.pause();
            setState(State.PAUSED);
        }
    }

    @Override
    public void release() {

        unregisterListeners(_player);
        // The listeners are removed first so callbacks from the dying instance cannot change the
        // state; after a reset there is no player left to release.
        if (_player != null)
            _player.release();
        _player = null;

        // The resolver is cancelled but kept, and the state is left to the caller: reset() sets
        // IDLE, changePlayedUrl sets PREPARING.
        if (_resolver != null) {
            _resolver.cancel();
        }
        Logger.logD("release()");
    }

    @Override
    public void reset() {
        // Runs before the IDLE check, so even an idle wrapper becomes seekable again.
        _seekable = true;
        if (_currentState.equals(State.IDLE)) {
            return;
        }
        Logger.logD("reset()");
        release();
        setState(State.IDLE);
    }

    @Override
    public void seekTo(int position) {
        Logger.logD("seekTo()");
        if (EnumSet.of(State.PREPARED, State.STARTED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            _player.seekTo(position);
        } else {
            // Unlike setPosition, which ignores calls in other states, seeking here throws outside
            // the playable states.
            throw new RuntimeException();
        }

    }

    @Override
    public int getDuration() {
        try {
            // Returns -1 when there is no player, the state is wrong, or the player throws;
            // STOPPED still reports a duration.
            if (_player != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
                try {
                    return _player.getDuration();
                } catch (Exception ex) {
                    return -1;
                }
            }
        } catch (OutOfMemoryError exOM) {
            exOM.printStackTrace();
        }

        return -1;
    }

    @Override
    public int getPosition() {
        try {
            if (_player != null && (EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState) || internetGone)) {
                int duration = getDuration();
                // After completion the duration stands in for the position: with a duration of
                // 180000 ms, 180000 is returned instead of asking the player.
                if (_currentState == State.PLAYBACK_COMPLETE && duration >= 0) {
                    return duration;
                } else {
                    try {
                        return _player.getCurrentPosition();
                    } catch (Exception ex) {
                        return -1;
                    }
                }
            } else {
                Logger.logE("");
            }
        } catch (OutOfMemoryError exOM) {
            exOM.printStackTrace();
        }
        return -1;
    }

    /**
     * The value is not used; the current position is returned unchanged.
     */
    @Override
    public int rewinds(float value) {
        return getPosition();
    }

    @Override
    public int getBufferedPosition() {
        return 0;
    }

    @Override
    public float getVolume() {
        return _currentVolume;
    }

    @Override
    public void setPosition(int value) {
        Logger.logV("MPS setPosition position: " + value + " player=" + _player + " _currentState=" + _currentState);
        // Same states as getDuration; a failing seek is logged rather than thrown.
        if (_player != null && EnumSet.of(State.PREPARED, State.STARTED, State.STOPPED, State.PAUSED, State.PLAYBACK_COMPLETE).contains(_currentState)) {
            try {
                _player.seekTo(value);
            } catch (Exception ex) {
                Logger.logV("MPS seekTo exception: " + ex);
            }
        }
    }

    @Override
    public void setVolume(float volume, boolean secondVolume) {
        Logger.logD("NativePlayer setVolume volume=" + volume);
        // Applies the same gain to the left and right channels; secondVolume is ignored. After a
        // reset there is no player until the next source.
        if (_player != null)
            _player.setVolume(volume, volume);
        _currentVolume = volume;
    }

    /**
     * No-ops for this player: lost connectivity comes through bufferingOnLooseConnection, and
     * playback speed is not applied.
     */
    @Override
    public void setInternetLost(boolean lost) {
    }

    @Override
    public void setPlayingSpeed(float speed, float pitch) {

    }
}
