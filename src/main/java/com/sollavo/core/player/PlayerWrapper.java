/*
 * Base for the players PlaybackService drives. It holds the current State, starting at IDLE, and
 * subclasses carry out the controls and call setState as they move through the states. Each
 * setState stores the new state and passes it, with an optional message, to the single
 * StateListener. Setting a new listener replaces the old one, and null stops the reports.
 */
package com.sollavo.core.player;

import android.content.Context;

/**
 * The player that PlaybackService drives: a state machine over a native or a Cast player. Each
 * state change is reported to the StateListener.
 */
public abstract class PlayerWrapper {

    public enum State {
        IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETE, ERROR
    }

    public interface StateListener {
        /**
         * @param message extra information about the state, e.g. "silent" for a silent error, or
         *                null
         */
        void onStateChanged(PlayerWrapper player, State state, String message);
    }

    protected Context _context;
    protected State _currentState;
    protected String _streamUrl;
    protected boolean internetGone;
    /**
     * Only one listener is kept; null means state changes are stored but reported to no one.
     */
    private StateListener _stateListener;

    public PlayerWrapper(Context context) {
        _context = context;
        _currentState = State.IDLE;
    }

    protected void setState(State state) {
        setState(state, null);
    }

    protected void setState(State state, String message) {
        // The state is stored before the listener is called, so getState inside the callback
        // already returns the new state. PlaybackService's checks rely on this.
        _currentState = state;
        if (_stateListener != null) {
            _stateListener.onStateChanged(this, state, message);
        }
    }

    public State getState() {
        return _currentState;
    }

    public void setStateListener(StateListener listener) {
        _stateListener = listener;
    }

    public abstract void bufferingOnLooseConnection();

    public abstract void connectionBack();

    public abstract void forcedStop();

    public abstract void changePlayedUrl(String url);

    public abstract boolean isSeekEnabled();

    public abstract String getDataSource();

    public abstract void setDataSource(String dataSource);

    public abstract void prepareAsync(boolean play);

    public abstract void prepareAsync();

    public abstract void start();

    public abstract boolean isPlaying();

    public abstract void stop();

    public abstract void pause();

    public abstract void release();

    public abstract void reset();

    public abstract void seekTo(int position);

    public abstract int getDuration();

    public abstract int getPosition();

    public abstract int rewinds(float speed);

    public abstract int getBufferedPosition();

    public abstract float getVolume();

    public abstract void setPosition(int position);

    public abstract void setVolume(float volume, boolean secondVolume);

    public abstract void setInternetLost(boolean lost);

    public abstract void setPlayingSpeed(float speed, float pitch);
}
