/*
 * Turns Android device-state broadcasts into calls on a CallBack: battery and USB charging,
 * Bluetooth on or off, airplane mode, network connectivity, headset plug, screen on or off, and
 * stream volume. init creates the single instance once, and its constructor registers that
 * instance for each action and starts a Bluetooth headset-profile query. The query stores a
 * connected device's name in a shared field, which handleBluetooth reports later. onReceive routes
 * each action to a handler that reads the current system state, and every handler skips the
 * callback when it is null. When any network is active, the connectivity handler also closes a
 * session stored under PreferenceHelper's no-internet entry through SessionManager.
 */
package com.garnovik;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.garnovik.bean.SessionRequest;
import com.garnovik.helper.PreferenceHelper;
import com.garnovik.helper.SessionManager;

import java.util.List;

/**
 * Keeps one registered receiver for the whole process, plus the state that spans broadcasts: the
 * Bluetooth device name and whether USB power was seen last.
 */
class Listeners extends BroadcastReceiver {
    /**
     * The volume action and its stream-type extra are written as literal strings; handleVolume
     * reads the stream type from EXTRA_VOLUME_STREAM_TYPE, with -1 when it is absent.
     */
    private static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";
    private static final String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";
    /**
     * Set only by init; getInstance returns null until init has run.
     */
    private static Listeners INSTANCE;
    /**
     * Written by serviceListener on a callback after checkConnected; stays null until the profile
     * proxy connects, so an early Bluetooth-on report carries null.
     */
    private String name;
    /**
     * True while the last battery broadcast showed USB power; it lets handleUSBandBattery send one
     * final false report after USB goes away.
     */
    private boolean onUsb;
    /**
     * Reads the connected headset-profile devices and then releases the proxy, so each
     * checkConnected call needs a new proxy.
     */
    private BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {

        public void onServiceDisconnected(int profile) {
        }

        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            List<BluetoothDevice> devices = proxy.getConnectedDevices();
            // With several connected devices, each iteration overwrites name, so the last device
            // in the list is the one reported.
            for (BluetoothDevice device : devices) {
                name = device.getName();
            }
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(profile, proxy);
        }

    };
    private final CallBack callback;

    /**
     * Each action gets its own IntentFilter, and all of them deliver to this same instance's
     * onReceive; the context has to stay alive for these registrations to keep working.
     */
    private Listeners(Context context, CallBack callback) {
        this.callback = callback;
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        context.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_SCREEN_ON));
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        context.registerReceiver(this, new IntentFilter(VOLUME_CHANGED_ACTION));
        // Runs last, and its result arrives later on serviceListener, so name is not yet set when
        // the constructor returns.
        checkConnected();
    }

    /**
     * On a device with no Bluetooth adapter, getDefaultAdapter returns null; the resulting
     * exception is caught and name stays null.
     */
    private void checkConnected() {
        try {
            BluetoothAdapter.getDefaultAdapter().getProfileProxy(GarnoVik.getInstance().getContext(), serviceListener,
                    BluetoothProfile.HEADSET);
        } catch (Exception e) {
        }
    }

    public static Listeners getInstance() {
        return INSTANCE;
    }

    /**
     * level is sent as read, with 0 when the extra is missing. The USB report is true only when
     * the charger is USB and the status is charging; for example, a battery that is full while on
     * USB reports false.
     */
    private void handleUSBandBattery(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        boolean usbStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_CHARGING;
        boolean usb = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == BatteryManager.BATTERY_PLUGGED_USB;
        if (callback != null) {
            callback.onBatterInfo(level);
            // USB status is reported while plugged into USB, and once as off when the USB cable
            // is unplugged or charging moves to AC or wireless.
            if (usb || onUsb) {
                // After an unplug this becomes false, so later non-USB broadcasts send no further
                // USB reports.
                onUsb = usb;
                callback.onUSBStatusChanged(usb && usbStatus);
            }
        }
    }

    /**
     * Gets the current level from AudioManager for the stream named in the intent rather than from
     * the intent's value extras.
     */
    private void handleVolume(Context context, Intent intent) {
        int volumeType = intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1);
        intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, -1);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Integer division rounds down, so 3 of 7 steps gives 300 / 7 = 42.
        int volumeCurr = audioManager.getStreamVolume(volumeType);
        // Scaled by the stream's own maximum, e.g. 7 of an alarm stream's 7 steps gives 100.
        if (callback != null)
            callback.onVolumeChanged(volumeCurr * 100 / audioManager.getStreamMaxVolume(volumeType));
    }

    /**
     * Uses double-checked locking so that only one instance is built and registered; later calls,
     * even with another callback or context, change nothing.
     */
    static void init(Context context, CallBack callback) {
        if (INSTANCE == null) {
            synchronized (Listeners.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Listeners(context, callback);
                }
            }
        }
    }

    /**
     * Reports true for any nonzero setting, and reports false when the setting is absent, because
     * the default is 0.
     */
    void handleAeroplane(Context context) {
        if (callback != null)
            callback.onAirplaneModeChanged(
                    Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
    }

    /**
     * Uses the adapter's current state, not the broadcast extras, so the transitional turning-on
     * and turning-off states produce no callback.
     */
    void handleBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            if (adapter.getState() == BluetoothAdapter.STATE_ON) {
                if (callback != null)
                    callback.onBluetoothStatusChanged(true, name);
            }
            if (adapter.getState() == BluetoothAdapter.STATE_OFF) {
                if (callback != null)
                    callback.onBluetoothStatusChanged(false, null);
            }
        }
    }

    /**
     * The device counts as locked if the keyguard restricts input, or otherwise if the screen is
     * not interactive; so a screen that is off with no keyguard still reports locked. From API 20,
     * isInteractive replaces isScreenOn.
     */
    public void handleDeviceLocked(Context context) {
        boolean isLocked = ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
        if (!isLocked) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            isLocked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? !powerManager.isInteractive() : !powerManager.isScreenOn();
        }
        if (callback != null)
            callback.onScreenLockChanged(isLocked);
    }

    /**
     * A null intent, which onReceive never passes, is replaced by the sticky headset broadcast
     * that registerReceiver(null, …) returns. A state of 0 reports unplugged and 1 reports
     * plugged; any other value, including the missing-extra default -1, sends nothing.
     */
    void handleHeadPhone(Context context, Intent intent) {
        if (intent == null)
            intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        if (intent != null) {
            String action = intent.getAction();
            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                int state = intent.getIntExtra("state", -1);
                if (callback != null) {
                    if (state == 0) {
                        callback.onHeadPhoneStatusChanged(false);
                    }
                    if (state == 1) {
                        callback.onHeadPhoneStatusChanged(true);
                    }
                }
            }
        }
    }

    /**
     * A Wi-Fi network reports its SSID, and a mobile network reports data as on. Any other active
     * type sends no status but still closes the session. With no active network, both Wi-Fi and
     * data are reported off, and Wi-Fi gets an empty name.
     */
    void handleWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (callback != null) {
            if (activeNetwork != null) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    String name = wifiInfo.getSSID();
                    callback.onWifiStatusChanged(true, name);
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                    callback.onDeviceDataStatusChanged(true);
                // Runs for every active network type, so a session saved while offline is closed
                // with the reason "no internet" once any connection comes back.
                SessionRequest request = PreferenceHelper.getInstance().getNoInternetCurrentSession();
                if (request != null) {
                    SessionManager.getInstance().sessionClose("no internet", request);
                }
            } else {
                callback.onWifiStatusChanged(false, "");
                callback.onDeviceDataStatusChanged(false);
            }
        }
    }

    /**
     * An action that is null or empty is dropped, and any action without a case is ignored; screen
     * on and screen off both lead to the same lock check.
     */
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) return;
        switch (action) {
            case Intent.ACTION_BATTERY_CHANGED:
                handleUSBandBattery(intent);
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                handleBluetooth();
                break;
            case Intent.ACTION_AIRPLANE_MODE_CHANGED:
                handleAeroplane(context);
                break;
            case ConnectivityManager.CONNECTIVITY_ACTION:
                handleWifi(context);
                break;
            case Intent.ACTION_HEADSET_PLUG:
                handleHeadPhone(context, intent);
                break;
            case VOLUME_CHANGED_ACTION:
                handleVolume(context, intent);
                break;
            case Intent.ACTION_SCREEN_ON:
            case Intent.ACTION_SCREEN_OFF:
                handleDeviceLocked(context);
                break;
        }
    }

    /**
     * Percent values come from handleUSBandBattery and handleVolume. Listeners never calls
     * onSongStart, onSongEnd or onSongStateChanged itself.
     */
    interface CallBack {
        void onBatterInfo(int percent);

        void onVolumeChanged(int percent);

        void onUSBStatusChanged(boolean status);

        void onScreenLockChanged(boolean enabled);

        void onWifiStatusChanged(boolean enabled, String name);

        void onDeviceDataStatusChanged(boolean enabled);

        void onBluetoothStatusChanged(boolean enabled, String name);

        void onHeadPhoneStatusChanged(boolean enabled);

        void onSongStart();

        void onSongEnd();

        void onSongStateChanged(boolean enabled);

        void onAirplaneModeChanged(boolean on);
    }
}
