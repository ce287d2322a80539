/*
 * Checks whether the device has a connected active network and what kind it is. getActiveNetwork
 * turns a missing or still-connecting network into null, and both public checks start from it, so
 * each returns false while offline.
 */
package com.dalvirel.android.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class ConnectionUtil {
    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        // A network that exists but is not yet connected counts as none, so callers only see a
        // link that is up.
        return (info != null && info.isConnected()) ? info : null;
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkInfo info = getActiveNetwork(context);

        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Connected on Wi-Fi, or on a mobile network of 3G or better.
     */
    public static boolean isConnectedFast(Context context) {
        NetworkInfo info = getActiveNetwork(context);

        if (info == null) {
            return false;
        }

        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }

        // A subtype not listed here, such as LTE, falls through to the default branch;
        // NETWORK_TYPE_UNKNOWN is listed, so a mobile link of unknown subtype counts as slow.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            default:
                // For example, mobile with LTE gives true and mobile with EDGE gives false; a type
                // that is neither Wi-Fi nor mobile gives false here.
                return info.getType() == ConnectivityManager.TYPE_MOBILE;
        }
    }
}
