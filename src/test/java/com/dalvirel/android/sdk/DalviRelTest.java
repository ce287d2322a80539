/*
 * Robolectric tests of the DalviRel singleton against a local AdServiceStub. setUp starts a fresh
 * service through startAdService, which also clears the singleton's session and listeners. It then
 * registers one Listener for both session and ad callbacks, which appends event names to a list.
 * Callbacks may arrive asynchronously, so awaitEvent runs the main looper until an event exists
 * and removes the oldest one. body parses the JSON of a recorded request; indexes count requests
 * in the order the service received them.
 */
package com.dalvirel.android.sdk;

import static adservice.RunRaceToFame.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.dalvirel.android.sdk.interfaces.AdInterface;
import com.dalvirel.android.sdk.interfaces.SessionInterface;

import adservice.AdServiceStub;
import adservice.RunRaceToFame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DalviRelTest {
    private final List<String> events = new ArrayList<String>();
    private Intent adIntent;
    private AdServiceStub service;
    private Application application;
    /**
     * This is the same instance in every test, so leftover state is cleared only by startAdService
     * in setUp.
     */
    private final DalviRel dalviRel = DalviRel.getInstance();

    private class Listener implements SessionInterface, AdInterface {
        public void onSessionStarted() { events.add("started"); }
        public void onSessionFailed() { events.add("failed"); }
        public void onAdReady(Intent intent) { adIntent = intent; events.add("ready"); }
        public void onAdUnavailable() { events.add("unavailable"); }
    }

    @Before
    public void setUp() throws Exception {
        service = RunRaceToFame.startAdService();
        application = RuntimeEnvironment.getApplication();
        Listener listener = new Listener();
        dalviRel.setSessionInterface(listener);
        dalviRel.setAdInterface(listener);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /**
     * Waits up to ten seconds while running the main looper, and consumes events oldest first; a
     * missing callback fails with a timeout instead of hanging.
     */
    private String awaitEvent() throws Exception {
        await(() -> !events.isEmpty());
        return events.remove(0);
    }

    private JSONObject body(int request) throws Exception {
        return new JSONObject(service.requests.get(request).body);
    }

    private void startSession() throws Exception {
        dalviRel.startSession(application, "token-1");
        // A successful start makes two requests: index 0 is the session POST and index 1 the
        // wrapper GET, so a test's later requests begin at index 2.
        assertEquals("started", awaitEvent());
    }

    @Test
    public void sessionSendsTokenAndDeviceThenFetchesWrapperOnce() throws Exception {
        // Sets the Android id, the Wi-Fi permission and a MAC address, so the ids in the device
        // block can be checked exactly.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("02:1a:2b:3c:4d:5e");
        shadowOf(application.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        startSession();

        JSONObject session = body(0);
        assertEquals("token-1", session.getString("app_token"));
        JSONObject device = session.getJSONObject("device");
        assertTrue(device.getString("ua").startsWith("AdSdk_Android/3.1.0; "));
        assertEquals("Android", device.getString("os"));
        assertEquals("Android-" + Build.VERSION.SDK_INT, device.getString("platform"));
        assertEquals(Build.MODEL, device.getString("model"));
        assertEquals(Build.MANUFACTURER, device.getString("maker"));
        assertTrue(device.getString("screen").matches("\\d+x\\d+"));
        assertTrue(device.getString("connection_type").matches("wifi|cell"));
        assertEquals("a1b2c3", device.getJSONObject("ids").getString("android_id"));
        assertEquals("02:1a:2b:3c:4d:5e", device.getJSONObject("ids").getString("mac"));
        AdServiceStub.Request wrapper = service.requests.get(1);
        assertEquals("/android/wrapper.html", wrapper.path);
        // AdServiceStub hands out ids from one counter that starts at 1, so the first session on a
        // fresh service is session-1.
        assertEquals("session_id=session-1", wrapper.query);

        // A second start while a session is open reports started without any awaiting and sends no
        // request, so the count stays at 2.
        dalviRel.startSession(application, "token-1");
        assertEquals("started", events.remove(0));
        assertEquals(2, service.requests.size());
    }

    @Test
    public void sessionFailsWhenRefusedWithoutIdOrWithoutWrapper() throws Exception {
        // The service answers an empty token with 422, which the SDK reports as failed.
        dalviRel.startSession(application, "");
        assertEquals("failed", awaitEvent());

        // A 201 answer whose JSON has no id: the call succeeds at the HTTP level, yet the session
        // must still fail.
        service.server.createContext("/noid/api/sessions.json", exchange -> {
            exchange.sendResponseHeaders(201, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        // API_BASE and WRAPPER_URL are static; startAdService in the next setUp sets both back.
        Consts.API_BASE = service.url() + "/noid";
        dalviRel.startSession(application, "token-1");
        assertEquals("failed", awaitEvent());

        Consts.API_BASE = service.url();
        // The service does not know this path, so the wrapper GET gets 404 even though a session
        // was created.
        Consts.WRAPPER_URL = service.url() + "/android/missing.html";
        dalviRel.startSession(application, "token-1");
        assertEquals("failed", awaitEvent());
    }

    @Test
    public void adBeforeSessionIsUnavailableWithoutRequest() {
        // Without a session the answer comes synchronously and nothing is sent, so the event is
        // removed without awaiting.
        dalviRel.showAd();
        assertEquals("unavailable", events.remove(0));
        assertTrue(service.requests.isEmpty());
    }

    @Test
    public void adZoneIsMilestoneElseZoneSlugElseDefault() throws Exception {
        startSession();
        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("zone_slug", "level.up");
        options.put("milestone_unique_id", "milestone.7");
        dalviRel.showAd(options);
        // No ad is registered for any zone, so each fill comes back unfilled.
        assertEquals("unavailable", awaitEvent());
        options.remove("milestone_unique_id");
        dalviRel.showAd(options);
        assertEquals("unavailable", awaitEvent());
        dalviRel.showAd(new HashMap<String, Object>());
        assertEquals("unavailable", awaitEvent());
        dalviRel.showAd();
        assertEquals("unavailable", awaitEvent());

        // Requests 2 to 5 are the four fills in order. milestone_unique_id wins over zone_slug,
        // zone_slug is used on its own, and both an empty map and no options fall back to
        // default.milestone.
        assertEquals("milestone.7", body(2).getString("zone_slug"));
        assertEquals("level.up", body(3).getString("zone_slug"));
        assertEquals("default.milestone", body(4).getString("zone_slug"));
        assertEquals("default.milestone", body(5).getString("zone_slug"));
        assertEquals("session-1", body(5).getString("session_id"));
    }

    @Test
    public void filledAdHandsOverAdScreenIntent() throws Exception {
        service.addAd("level.up", "<b>Star</b>");
        startSession();
        HashMap<String, Object> options = new HashMap<String, Object>();
        options.put("zone_slug", "level.up");
        dalviRel.showAd(options);
        assertEquals("ready", awaitEvent());

        assertEquals(AdvertisementActivity.class.getName(), adIntent.getComponent().getClassName());
        // The content extra is the wrapper fetched at session start, with {{content}} replaced by
        // the ad's HTML.
        assertEquals(AdServiceStub.WRAPPER.replace("{{content}}", "<b>Star</b>"), adIntent.getStringExtra("content"));
        // Fill ids come from the same counter as session ids, so only their pattern is checked.
        assertTrue(adIntent.getStringExtra("fill_request_id").matches("fill-\\d+"));
        assertEquals("level.up", new JSONObject(adIntent.getStringExtra("options")).getString("zone_slug"));
    }
}
