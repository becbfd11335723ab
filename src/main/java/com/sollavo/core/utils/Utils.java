package com.sollavo.core.utils;

/**
 * Small helpers shared by the app's screens.
 */
public class Utils {

    /**
     * The readable type of the current network connection.
     */
    public static String getNetworkType() {
        return ConnectionListener.getInstatnce().getNetworkType(SollavoApplication.getAppContext());
    }
}
