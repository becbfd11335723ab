/*
 * Reports the device's network state and watches for lost connections. A static helper maps the
 * active network to a code from 0 to 3, which the type method turns into a label, and a signal
 * method reads the Wi-Fi or cellular signal level. Once started, the shared instance runs each
 * check on a one-thread scheduled executor and queues the next check after every run, using the
 * last delay passed to start. Across runs it keeps a lost flag and a pending message, so one
 * outage gives a single log entry holding the time the connection went and the time it came back.
 */
package com.sollavo.core.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.IntRange;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A monitoring thread to check the Internet connection on the device
 */
public class ConnectionListener implements Runnable {

    /**
     * Single-thread scheduled executor that runs every check, and each run queues the one after
     * it.
     */
    private final ScheduledExecutorService handler = Executors.newScheduledThreadPool(1);

    private static ConnectionListener instance;

    /**
     * Holds the time an outage began until the connection returns and the message is logged.
     */
    private String logMessage = "";

    /**
     * True from the first failed check of an outage until the first successful check after it.
     */
    private boolean connectionLostFlag = false;
    private long delayInMills = 0L;
    /**
     * True once the connection type has been logged for the current connected period, and reset
     * when the connection returns after a loss.
     */
    private boolean checkedType = false;

    private ConnectionListener() {
    }

    @IntRange(from = 0, to = 3)
    public static int getConnectionType(Context context) {
        int result = 0; // Returns connection type. 0: none; 1: mobile data; 2: wifi; 3: vpn

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // From API 23 the capabilities of the active network are read, and older versions use the
        // network info type. Wi-Fi is tested first, so a network with both Wi-Fi and VPN
        // transports reports 2, not 3.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (cm != null) {
                NetworkCapabilities capabilities =
                        cm.getNetworkCapabilities(cm.getActiveNetwork());
                // A null manager, no active network or no capabilities leave the result at 0.
                if (capabilities != null) {
                    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        result = 2;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        result = 1;
                    } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        result = 3;
                    }
                }
            }
        } else {
            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                        result = 2;
                    } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                        result = 1;
                    } else if (activeNetwork.getType() == ConnectivityManager.TYPE_VPN) {
                        result = 3;
                    }
                }
            }
        }
        return result;
    }

    public static ConnectionListener getInstatnce() {
        // The instance is created on the first call, and later calls return that same instance.
        if (instance == null)
            instance = new ConnectionListener();
        return instance;
    }

    public boolean checkConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager) SollavoApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;

        boolean connected = false;

        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();

            // The device counts as connected only when an active network exists and is both
            // available and connected. Any null along the way gives false.
            if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
                connected = true;
            }
        }

        return connected;
    }

    public String getNetworkSignal() {
        Context context = SollavoApplication.getAppContext();
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info == null) {
            return "No any network info found.";
        } else {
            // Mobile and mobile-DUN types read the cellular level and Wi-Fi reads its RSSI. Any
            // other type returns an empty string.
            if (info.getType() == ConnectivityManager.TYPE_MOBILE || info.getType() == ConnectivityManager.TYPE_MOBILE_DUN) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String cellularNetworkSignal = "Unknown";

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    try {
                        List<CellInfo> list = tm.getAllCellInfo();

                        if (list != null) {
                            // Each registered cell overwrites the level, so the last registered
                            // cell in the list decides the result. With none registered it stays
                            // "Unknown". WCDMA cells are matched only on API 18 and up.
                            for (int i = 0; i < list.size(); i++) {
                                if (list.get(i).isRegistered()) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && list.get(i) instanceof CellInfoWcdma) {
                                        cellularNetworkSignal = String.valueOf(((CellInfoWcdma) list.get(i)).getCellSignalStrength().getLevel());
                                    } else if (list.get(i) instanceof CellInfoGsm) {
                                        cellularNetworkSignal = String.valueOf(((CellInfoGsm) list.get(i)).getCellSignalStrength().getLevel());
                                    } else if (list.get(i) instanceof CellInfoLte) {
                                        cellularNetworkSignal = String.valueOf(((CellInfoLte) list.get(i)).getCellSignalStrength().getLevel());
                                    } else if (list.get(i) instanceof CellInfoCdma) {
                                        cellularNetworkSignal = String.valueOf(((CellInfoCdma) list.get(i)).getCellSignalStrength().getLevel());
                                    }
                                }
                            }
                        }
                    } catch (SecurityException e) {
                        // A missing permission makes the cell read throw, and the text reports
                        // this in place of a level.
                        e.printStackTrace();
                        Logger.logE("ConnectionListener: getNetworkSignal: Permission nor granted.");
                        cellularNetworkSignal = "Permission not granted";
                    }
                } else {
                    cellularNetworkSignal = "Android below 17. Can't get the signal level";
                }
                return "Cellular data signal level is " + cellularNetworkSignal;
            } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // With 5 levels the RSSI maps to 0 through 4, so the message reads, for example,
                // "Wi-fi signal level is 3 from 4".
                int numberOfLevels = 5;
                int level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numberOfLevels);
                return "Wi-fi signal level is " + level + " from " + String.valueOf(numberOfLevels - 1);
            } else {
                return "";
            }
        }
    }

    public String getNetworkType(Context context) {
        // A code outside 0 to 3 falls through to the final return.
        switch (getConnectionType(context)) {
            case 0:
                return "NO INTERNET CONNECTION";
            case 1:
                return "MOBILE CELLULAR INTERNET CONNECTION";
            case 2:
                return "WIFI INTERNET CONNECTION";
            case 3:
                return "VPN INTERNET CONNECTION";
        }

        return "UNKNOWN CONNECTION OR NO INTERNET CONNECTION";
    }

    @Override
    public void run() {
        if (!checkConnection()) {

            // Only the first failed check of an outage records the time, so later failures keep
            // the original start time.
            if (!connectionLostFlag) {
                logMessage = new SimpleDateFormat("HH:mm:ss:SSS", Locale
                        .getDefault()).format(new Date(System.currentTimeMillis())) + " Internet connection gone";

                connectionLostFlag = true;
            }
        } else {

            // The first success after an outage appends the return time and logs both lines at
            // error level.
            if (connectionLostFlag) {
                connectionLostFlag = false;
                logMessage += "\n" + new SimpleDateFormat("HH:mm:ss:SSS", Locale
                        .getDefault()).format(new Date(System.currentTimeMillis())) + " Internet connection back";
                Log.e("ConnectionListener", logMessage);

                checkedType = false;

            } else if (!checkedType) {
                Log.d("ConnectionListener", "Connection type is: " + getNetworkType(SollavoApplication.getAppContext()));
                checkedType = true;
            }
        }

        // Each run re-queues itself with the stored delay, so after start(5000) a new check begins
        // 5000 ms after each run finishes.
        start(delayInMills);
    }

    /**
     * Every call queues another run, and since each run re-queues itself, every call starts its
     * own repeating chain.
     */
    public void start(long delayInMills) {
        this.delayInMills = delayInMills;
        handler.schedule(this, delayInMills, TimeUnit.MILLISECONDS);
    }
}
