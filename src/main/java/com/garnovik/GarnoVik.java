/*
 * Turns audio-player and device activity into session events for a host app and stores them
 * through SessionManager. The host calls init once, which builds the singleton, registers it with
 * Listeners for device callbacks and with the process lifecycle, and chains a crash handler that
 * saves the session. After initPlayer attaches an ExoPlayer, player callbacks open and close
 * sessions: onSongStart starts one and logs starting device state, and onSongEnd attaches the
 * collected track data and closes it. Every event is built by newSessionObj, which stamps the
 * current playback second, and the shared data map collects free-form values from addData until a
 * stop or song end hands it over.
 */
package com.garnovik;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.garnovik.bean.SessionEventBean;
import com.garnovik.helper.PreferenceHelper;
import com.garnovik.helper.SessionManager;
import com.garnovik.utils.DataProviderUtils;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.HashMap;

/**
 * The factory class and the top-level entry point for the capturing SDK
 * functionality
 * <p>
 * Use this class to initialise the SDK in your Android application
 */
public class GarnoVik implements Player.EventListener, Listeners.CallBack, LifecycleObserver {

    /**
     * Key strings reused by AudioTrackField, so an enum field and its constant always share the
     * same text.
     */
    public static final String TrackArtwork = "TrackArtwork";
    public static final String TrackURL = "TrackUrl";
    public static final String TrackName = "TrackName";
    public static final String TrackDesc = "TrackDesc";
    public static final String AppVersion = "AppVersion";

    /**
     * Keys that addData treats as player actions and logs at once instead of storing in the data
     * map.
     */
    public interface SessionEvents {
        String PLAYER_SPEED = "PLAYER_SPEED";
        String PLAYER_BACKWARD = "PLAYER_BACKWARD";
        String PLAYER_FORWARD = "PLAYER_FORWARD";
        String PLAYER_AD_INJECTED = "PLAYER_AD_INJECTED";
        String PLAYER_AD_DONE = "PLAYER_AD_DONE";
        String PLAYER_TRACK_SHARED = "PLAYER_TRACK_SHARED";
    }

    /**
     * Known track metadata keys; UNKNOWN is the fallback for any key that no other constant
     * carries.
     */
    public enum AudioTrackField {
        ARTWORK(TrackArtwork),
        NAME(TrackName),
        URL(TrackURL),
        DESCRIPTION(TrackDesc),
        APP_VERSION(AppVersion),
        PARENT_ID("ParentId"),
        UNKNOWN("UnknownField");

        public String key = "";

        AudioTrackField(String key) {
            this.key = key;
        }

        @NonNull
        @Override
        public String toString() {
            return key;
        }

        /**
         * Matches name exactly and case-sensitively against each key, so "TrackUrl" gives URL
         * while "trackurl" or "URL" gives UNKNOWN; a null name throws NullPointerException at
         * equals.
         */
        public static AudioTrackField fromKey(@NonNull String name) {
            for (AudioTrackField value : values()) {
                if (name.equals(value.key)) {
                    return value;
                }
            }
            return UNKNOWN;
        }

    }

    /**
     * Singleton instance of this class
     */
    private static GarnoVik INSTANCE;
    /**
     * Free-form values from addData, keyed by caller key; a repeated key replaces the earlier
     * value, and the whole map is passed to SessionManager.addInfo on stop, destroy and song end.
     */
    private HashMap<String, String> data = new HashMap<>();
    private String apiKey;
    private final Context mContext;
    private SimpleExoPlayer simpleExoPlayer;
    /**
     * Last play state seen by onIsPlayingChanged; it starts false, so a first callback reporting
     * false logs nothing.
     */
    private boolean isPlaying;
    /**
     * Volume percentage from 0 to 100, set when a song starts and updated by each volume change
     * that differs, so up or down is judged against the last reported level.
     */
    private int oldVol;

    /**
     * Get singleton instance of the GarnoVik class to be able to interact with the SDK
     *
     * @return Instance of the base GarnoVik class
     */
    public static GarnoVik getInstance() {
        // Returns null until init has run, so callers that use the result right away must call
        // init first.
        return INSTANCE;
    }

    /**
     * Initialise the SDK with the API key.
     *
     * @param context Top-level context of the host app.
     * @param apiKey  API key of the host app
     */
    public static void init(Context context, String apiKey) {
        // Only the first successful call builds the instance; later calls, even with another
        // context or key, change nothing.
        if (INSTANCE == null) {
            synchronized (GarnoVik.class) {
                if (INSTANCE == null) {
                    if (context == null) {
                        // The null check sits inside the lock, so a null context throws only when
                        // no instance exists yet.
                        throw new RuntimeException("Audio Monster SDK cannot be initialised: Context is null");
                    }
                    INSTANCE = new GarnoVik(context, apiKey);
                    // Runs after the constructor, so code reached from the constructor cannot rely
                    // on PreferenceHelper being created.
                    PreferenceHelper.createInstance(context);
                }
            }
        }
    }

    /**
     * Constructor for the SDK
     *
     * @param context Top-level context of the host app
     * @param apiKey  API key of the host app
     */
    private GarnoVik(Context context, String apiKey) {
        // Keeps the application context, so the singleton never holds on to the activity or
        // service passed in.
        this.mContext = context.getApplicationContext();
        this.apiKey = apiKey;
        initListener();
        initException();
    }

    private void initException() {
        // Captures the handler in place before replacing it, so the new handler can pass each
        // crash on afterward.
        final Thread.UncaughtExceptionHandler hostHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // The session is saved first, then the crash goes to the earlier handler, or the
                // process exits with status 1 when there was none.
                SessionManager.getInstance().saveCurrentSession();
                if (hostHandler != null)
                    hostHandler.uncaughtException(t, e);
                else
                    System.exit(1);
            }
        });
    }

    private void initListener() {
        // Registers this object as the device callback target and as an observer of the whole
        // app's lifecycle, before the one-off network check below.
        Listeners.init(mContext,this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        try {
            ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getActiveNetworkInfo();
            // Logs a Wi-Fi event with the network name only when the active connection is Wi-Fi;
            // any failure while reading network state is swallowed and nothing is logged.
            if (mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                String name = wifiManager.getConnectionInfo().getSSID();
                SessionEventBean eventBean = newSessionObj();
                eventBean.setInfo(name);
                eventBean.setType(EventType.device_wifi_on.name());
                SessionManager.getInstance().logSessionEvent(eventBean);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Logs the battery level, then asks Listeners to report the current Bluetooth, Wi-Fi and
     * airplane state, whose results arrive through the callbacks below.
     */
    private void addStartInfo() {
        SessionEventBean eventBean = newSessionObj();
        eventBean.setType(EventType.device_battery.name());
        eventBean.setInfo(DataProviderUtils.getBatteryPercentage(mContext));
        SessionManager.getInstance().logSessionEvent(eventBean);

        Listeners.getInstance().handleBluetooth();
        Listeners.getInstance().handleWifi(mContext);
        Listeners.getInstance().handleAeroplane(mContext);
    }

    public void addData(String key, String value) {
        // A null or empty key is dropped without logging anything.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        Log.d("AMonster", "Put value: [" + value + "] into the key: [" + key + "]");
        // The six SessionEvents keys become timed session events with the value as info; every
        // other key only updates the data map.
        switch (key) {
            case SessionEvents.PLAYER_SPEED: {
                SessionEventBean sessionEventBean = newSessionObj();
                sessionEventBean.setType(EventType.player_speed.name());
                sessionEventBean.setInfo(value);
                SessionManager.getInstance().logSessionEvent(sessionEventBean);
                break;
            }
            case SessionEvents.PLAYER_BACKWARD: {
                SessionEventBean sessionEventBean = newSessionObj();
                sessionEventBean.setType(EventType.player_backward.name());
                sessionEventBean.setInfo(value);
                SessionManager.getInstance().logSessionEvent(sessionEventBean);
                break;
            }
            case SessionEvents.PLAYER_FORWARD: {
                SessionEventBean sessionEventBean = newSessionObj();
                sessionEventBean.setType(EventType.player_forward.name());
                sessionEventBean.setInfo(value);
                SessionManager.getInstance().logSessionEvent(sessionEventBean);
                break;
            }
            case SessionEvents.PLAYER_AD_INJECTED: {
                SessionEventBean sessionEventBean = newSessionObj();
                sessionEventBean.setType(EventType.player_ad_injected.name());
                sessionEventBean.setInfo(value);
                SessionManager.getInstance().logSessionEvent(sessionEventBean);
                break;
            }
            case SessionEvents.PLAYER_AD_DONE: {
                SessionEventBean sessionEventBean = newSessionObj();
                sessionEventBean.setType(EventType.player_ad_done.name());
                sessionEventBean.setInfo(value);
                SessionManager.getInstance().logSessionEvent(sessionEventBean);
                break;
            }
            case SessionEvents.PLAYER_TRACK_SHARED: {
                SessionEventBean sessionEventBean = newSessionObj();
                sessionEventBean.setType(EventType.player_track_shared.name());
                sessionEventBean.setInfo(value);
                SessionManager.getInstance().logSessionEvent(sessionEventBean);
                break;
            }
            default:
                data.put(key, value);
                break;
        }
    }

    /**
     * Both destroy and stop push the data map into the session and save it, so the session
     * survives the app leaving the foreground.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void appGoingToDestroy() {
        Log.d("KK", "SAVED-des");
        SessionManager.getInstance().addInfo(data);
        SessionManager.getInstance().saveCurrentSession();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void appGoingToStop() {
        Log.d("KK", "SAVED");
        SessionManager.getInstance().addInfo(data);
        SessionManager.getInstance().saveCurrentSession();
    }

    /**
     * Pause and resume log the app moving to the background and the foreground, each stamped with
     * the playback second.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void appInPauseState() {
        SessionEventBean eventBean = newSessionObj();
        eventBean.setType(EventType.app_position_back.name());
        SessionManager.getInstance().logSessionEvent(eventBean);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void appInResumeState() {
        SessionEventBean eventBean = newSessionObj();
        eventBean.setType(EventType.app_position_front.name());
        SessionManager.getInstance().logSessionEvent(eventBean);
    }

    public String getApiKey() {
        return apiKey;
    }

    public Context getContext() {
        return this.mContext;
    }

    /**
     * Returns 0 while no player is attached; otherwise the duration reported by the player.
     */
    public long getTotalDuration() {
        if (simpleExoPlayer != null) {
            return simpleExoPlayer.getDuration();
        }
        return 0;
    }

    /**
     * A null player clears the reference without adding a listener, and events made afterward
     * carry no playback second.
     */
    public void initPlayer(SimpleExoPlayer simpleExoPlayer) {
        this.simpleExoPlayer = simpleExoPlayer;
        if (this.simpleExoPlayer != null)
            this.simpleExoPlayer.addListener(this);
    }

    /**
     * Stamps whole seconds by integer division of the player position in milliseconds, so 65432 ms
     * gives 65; without a player the second is left unset.
     */
    public SessionEventBean newSessionObj() {
        SessionEventBean sessionEventBean = new SessionEventBean();
        if (simpleExoPlayer != null) {
            sessionEventBean.setSecondOccured(simpleExoPlayer.getCurrentPosition() / 1000);
        }
        return sessionEventBean;
    }

    @Override
    public void onAirplaneModeChanged(boolean isOn) {
        SessionEventBean sessionEventBean = newSessionObj();
        if (isOn) {
            sessionEventBean.setType(EventType.device_airplane_mode_on.name());
        } else {
            sessionEventBean.setType(EventType.device_airplane_mode_off.name());
        }
        SessionManager.getInstance().logSessionEvent(sessionEventBean);
    }

    @Override
    public void onBatterInfo(int percentage) {
        SessionEventBean sessionEventBean = newSessionObj();
        // Adds a percent sign to the level, so 80 is logged as "80%".
        sessionEventBean.setInfo(percentage + "%");
        sessionEventBean.setType(EventType.device_battery.name());
        SessionManager.getInstance().logSessionEvent(sessionEventBean);
    }

    @Override
    public void onBluetoothStatusChanged(boolean isOn, String deviceName) {
        SessionEventBean sessionEventBean = newSessionObj();
        if (isOn) {
            sessionEventBean.setType(EventType.device_bluetooth_on.name());
            // Only the on event records the device name; the off event has no info.
            sessionEventBean.setInfo(deviceName);
        } else {
            sessionEventBean.setType(EventType.device_bluetooth_off.name());
        }
        SessionManager.getInstance().logSessionEvent(sessionEventBean);
    }

    @Override
    public void onDeviceDataStatusChanged(boolean status) {
        SessionEventBean sessionEventBean = newSessionObj();
        if (status) {
            sessionEventBean.setType(EventType.device_data_on.name());
        } else {
            sessionEventBean.setType(EventType.device_data_off.name());
        }
        SessionManager.getInstance().logSessionEvent(sessionEventBean);
    }

    @Override
    public void onHeadPhoneStatusChanged(boolean status) {
        SessionEventBean sessionEventBean = newSessionObj();
        if (status) {
            sessionEventBean.setType(EventType.device_headphones_on.name());
        } else {
            sessionEventBean.setType(EventType.device_headphones_off.name());
        }
        SessionManager.getInstance().logSessionEvent(sessionEventBean);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // Ignores repeated reports of the same state, so only real play or pause changes are
        // logged.
        if (this.isPlaying == isPlaying) {
            return;
        }
        this.isPlaying = isPlaying;
        onSongStateChanged(this.isPlaying);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Ended or idle closes the session; otherwise a session is started only while the player
        // is playing and no session is live, so buffering or repeated ready states do not start a
        // second one.
        if (playbackState == Player.STATE_ENDED || playbackState == Player.STATE_IDLE) {
            onSongEnd();
            Log.d("AMonster", "Session finished");
        } else if (simpleExoPlayer.isPlaying() && !SessionManager.getInstance().isSessionLive()) {
            onSongStart();
            Log.d("AMonster", "New session started well");
        } else {
            Log.d("AMonster", "Current position: " + simpleExoPlayer.getCurrentPosition() / 1000 + " seconds");
        }
    }

    @Override
    public void onScreenLockChanged(boolean status) {
        SessionEventBean sessionEventBean = newSessionObj();
        if (status) {
            sessionEventBean.setType(EventType.app_lock_screen.name());
        } else {
            sessionEventBean.setType(EventType.app_unlock_screen.name());
        }
        SessionManager.getInstance().logSessionEvent(sessionEventBean);
    }

    @Override
    public void onSongEnd() {
        Log.d("AMonster", "GarnoVik: Session End. Fill the data and send data to server");
        SessionManager.getInstance().addInfo(data);
        // Close reason is "auto" only when position equals duration exactly, for example 180000 of
        // 180000 ms; stopping at 179000 ms, or having no player, gives "manual".
        SessionManager.getInstance().sessionClose(simpleExoPlayer != null && simpleExoPlayer.getDuration() == simpleExoPlayer.getCurrentPosition() ? "auto" : "manual");
    }

    @Override
    public void onSongStart() {
        Log.d("AMonster", "Start new session");
        // The session is started before the volume and start info are recorded, so those events
        // are logged once the new session is started.
        SessionManager.getInstance().sessionStart();
        try {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            // Converts the music stream level to a percentage using float division before
            // truncating: level 7 of 15 gives 46.67, stored as 46; if the audio service cannot be
            // read the previous value stays.
            oldVol = (int) ((float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 100);
        } catch (Exception e) {
        }
        // Runs even when reading the volume failed, so battery and connectivity state are still
        // logged.
        addStartInfo();
    }

    @Override
    public void onSongStateChanged(boolean isPlaying) {
        SessionEventBean bean = newSessionObj();
        if (isPlaying) {
            // Play and pause from the player are both tagged as manual, whatever caused the
            // change.
            bean.setInfo("play_manual");
            bean.setType(EventType.player_play.name());
        } else {
            bean.setInfo("pause_manual");
            bean.setType(EventType.player_pause.name());
        }
        SessionManager.getInstance().logSessionEvent(bean);
    }

    @Override
    public void onUSBStatusChanged(boolean status) {
        SessionEventBean sessionEventBean = newSessionObj();
        if (status) {
            sessionEventBean.setType(EventType.device_usb_on.name());
        } else {
            sessionEventBean.setType(EventType.device_usb_off.name());
        }
        SessionManager.getInstance().logSessionEvent(sessionEventBean);
    }

    @Override
    public void onVolumeChanged(int currentVol) {
        SessionEventBean sessionEventBean = newSessionObj();
        // A volume equal to the stored level logs nothing and leaves oldVol unchanged; from 46, a
        // report of 30 logs volume down with "30%" and stores 30.
        sessionEventBean.setInfo(currentVol + "%");
        if (oldVol > currentVol) {
            sessionEventBean.setType(EventType.device_volume_down.name());
            oldVol = currentVol;
            SessionManager.getInstance().logSessionEvent(sessionEventBean);
        } else if (oldVol < currentVol) {
            sessionEventBean.setType(EventType.device_volume_up.name());
            oldVol = currentVol;
            SessionManager.getInstance().logSessionEvent(sessionEventBean);
        }
    }

    @Override
    public void onWifiStatusChanged(boolean isOn, String extra) {
        SessionEventBean sessionEventBean = newSessionObj();
        if (isOn) {
            sessionEventBean.setType(EventType.device_wifi_on.name());
        } else {
            sessionEventBean.setType(EventType.device_wifi_off.name());
        }
        // The extra value is recorded for both on and off events, unlike the Bluetooth callback.
        sessionEventBean.setInfo(extra);
        SessionManager.getInstance().logSessionEvent(sessionEventBean);
    }
}
