/*
 * Shared settings: the SDK version used in the user agent, the API and wrapper endpoints, a
 * timeout value and a debug flag; the non-final fields can be reassigned at run time.
 */
package com.dalvirel.android.sdk;

public class Consts {
    public static final String VERSION = "3.1.0";
    public static String API_BASE = "https://app.adsdk.example";
    public static String WRAPPER_URL = "https://cdn.adsdk.example/android/wrapper.html";
    public static final int API_TIMEOUT = 20000;

    public static boolean DEBUG = true;
}
