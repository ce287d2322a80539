/*
 * End-to-end test of the game's start screen against a local AdServiceStub. Creating RaceToFame
 * must open a session with the app id and show the registered default ad through
 * AdvertisementActivity. It must also schedule the weekly reminder.
 */
package com.solvitec.racetofame;

import static adservice.RunRaceToFame.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import com.dalvirel.android.sdk.AdvertisementActivity;

import adservice.AdServiceStub;
import adservice.RunRaceToFame;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class RaceToFameTest {
    private static final long WEEK = 7L * 24 * 60 * 60 * 1000;
    private AdServiceStub service;

    @Before
    public void startService() throws Exception {
        service = RunRaceToFame.startAdService();
    }

    @After
    public void stopService() {
        service.stop();
    }

    @Test
    public void startOpensSessionShowsAdAndSchedulesWeeklyReminder() throws Exception {
        // RaceToFame asks for an ad with no options, which the SDK sends as zone
        // default.milestone, so the ad is registered under that zone.
        service.addAd("default.milestone", "<p>Big role</p>");
        // Taken before the activity starts, so the reminder's time can be bounded from both sides.
        long before = System.currentTimeMillis();

        RaceToFame app = Robolectric.buildActivity(RaceToFame.class).setup().get();
        // Runs the main looper until the ad screen has been started; the SDK starts it on the
        // application, not on the activity.
        Intent ad = await(() -> shadowOf(app.getApplication()).getNextStartedActivity());

        AdServiceStub.Request session = service.requests.get(0);
        assertEquals("/api/sessions.json", session.path);
        assertEquals(app.getString(R.string.app_id), new JSONObject(session.body).getString("app_token"));
        assertEquals(AdvertisementActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals(AdServiceStub.WRAPPER.replace("{{content}}", "<p>Big role</p>"), ad.getStringExtra("content"));

        ScheduledAlarm reminder = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // The trigger is creation time plus one week, so it must fall between before + WEEK and
        // now + WEEK.
        assertTrue(reminder.getTriggerAtMs() >= before + WEEK && reminder.getTriggerAtMs() <= System.currentTimeMillis() + WEEK);
        assertEquals(WEEK, reminder.getIntervalMs());
    }
}
