/*
 * Robolectric tests of the SDK's small helpers: the web view's script runner, the SHA-256 hash,
 * the user agent and vendor id, the connection checks, the HTTP status check and debug logging.
 * Each test sets up only the shadow state it reads, through the shared application.
 */
package com.dalvirel.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import adservice.AdServiceStub;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void runScriptLoadsJavascriptUrl() {
        CustomWebView webView = new CustomWebView(application);
        webView.runScript("ANDROID.close()");
        // runScript must prefix the script with "javascript:" and load the result as a URL.
        assertEquals("javascript:ANDROID.close()", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void hashIsBase64OfSha256() throws Exception {
        // The 32-byte digest is Base64 encoded rather than hex, which gives 44 characters ending
        // in one padding sign.
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", SHAUtil.hash256Base64("abc"));
    }

    @Test
    public void userAgentAndVendorId() throws Exception {
        // The agent starts with the SDK name and version, then the package name and version code,
        // then further fields after the last separator.
        assertTrue(DeviceUtil.getUserAgent(application).startsWith("AdSdk_Android/3.1.0; com.solvitec.racetofame/1; "));

        TelephonyManager telephony = application.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setDeviceId("356938035643809");
        assertEquals("356938035643809", DeviceUtil.getVendorId(application));
        // An all-zero device id is not used; the vendor id then falls back to Build.SERIAL.
        shadowOf(telephony).setDeviceId("000000000000000");
        assertEquals(Build.SERIAL, DeviceUtil.getVendorId(application));
    }

    /**
     * Installs a connected active network of the given type and subtype, replacing any earlier
     * one.
     */
    private void connect(int type, int subtype) {
        shadowOf(application.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void connectionTellsWifiFastAndSlowMobile() {
        // Wi-Fi counts as fast whatever its subtype; 0 here is NETWORK_TYPE_UNKNOWN, which on
        // mobile would count as slow.
        connect(ConnectivityManager.TYPE_WIFI, 0);
        assertTrue(ConnectionUtil.isConnectedWifi(application));
        assertTrue(ConnectionUtil.isConnectedFast(application));

        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertFalse(ConnectionUtil.isConnectedWifi(application));
        assertTrue(ConnectionUtil.isConnectedFast(application));

        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        assertFalse(ConnectionUtil.isConnectedFast(application));

        // With no active network, both checks give false.
        shadowOf(application.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(ConnectionUtil.isConnectedWifi(application));
        assertFalse(ConnectionUtil.isConnectedFast(application));
    }

    @Test
    public void httpThrowsOnAnswerOtherThan2xx() throws Exception {
        AdServiceStub service = new AdServiceStub();
        try {
            // The service answers an empty app_token with 422, which doPost must turn into an
            // IOException that names the status.
            HTTPUtil.doPost(service.url() + "/api/sessions.json", "{\"app_token\":\"\"}");
            fail("422 must throw");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("422"));
        } finally {
            service.stop();
        }
    }

    @Test
    public void debugLogsOnlyWhileDebug() {
        // DEBUG is read on each call, so switching it between the two calls decides which message
        // gets logged.
        Consts.DEBUG = false;
        LogUtil.debug("hidden");
        Consts.DEBUG = true;
        LogUtil.debug("shown");
        assertEquals(1, ShadowLog.getLogsForTag("DalviRel").size());
        assertEquals("shown", ShadowLog.getLogsForTag("DalviRel").get(0).msg);
    }
}
