/*
 * Writes debug messages under one fixed tag, and only while Consts.DEBUG is true at the moment of
 * the call.
 */
package com.dalvirel.android.sdk;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "DalviRel";

    public static void debug(String message) {
        if (Consts.DEBUG) {
            Log.d(TAG, message);
        }
    }
}
