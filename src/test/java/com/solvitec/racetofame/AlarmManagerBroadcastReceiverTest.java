/*
 * Robolectric tests of the reminder receiver. Each test schedules through SetAlarm or
 * setOnetimeTimer at a fixed time and reads the alarm back from the shadow AlarmManager. It checks
 * the alarm's type, trigger time and interval, and the ONE_TIME extra of the broadcast the alarm
 * will send. The last test fires the alarm, then checks the notification that is posted and that
 * the wake lock was released.
 */
package com.solvitec.racetofame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmManagerBroadcastReceiverTest {
    /**
     * 604,800,000 ms, the repeat interval SetAlarm must use.
     */
    private static final long WEEK = 7L * 24 * 60 * 60 * 1000;
    /**
     * A fixed trigger time in milliseconds, so exact comparisons do not depend on the clock.
     */
    private static final long TIME = 1800000000000L;
    private final Application application = RuntimeEnvironment.getApplication();
    private final AlarmManagerBroadcastReceiver reminder = new AlarmManagerBroadcastReceiver();
    private final ShadowAlarmManager alarms = shadowOf(application.getSystemService(AlarmManager.class));

    /**
     * Unwraps an alarm's pending intent and checks that it is a broadcast aimed at the receiver
     * class itself.
     */
    private Intent broadcastOf(ScheduledAlarm alarm) {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        assertEquals(AlarmManagerBroadcastReceiver.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void setAlarmRepeatsWeekly() {
        reminder.SetAlarm(application, TIME);

        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(TIME, alarm.getTriggerAtMs());
        assertEquals(WEEK, alarm.getIntervalMs());
        // With a default of true, this passes only if the extra is present and false, which tells
        // the repeating alarm apart from the one-time one.
        assertFalse(broadcastOf(alarm).getBooleanExtra(AlarmManagerBroadcastReceiver.ONE_TIME, true));
    }

    @Test
    public void onetimeTimerFiresOnce() {
        reminder.setOnetimeTimer(application, TIME);

        ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(TIME, alarm.getTriggerAtMs());
        // An interval of 0 means the alarm does not repeat.
        assertEquals(0, alarm.getIntervalMs());
        // With a default of false, this passes only if the extra is present and true.
        assertTrue(broadcastOf(alarm).getBooleanExtra(AlarmManagerBroadcastReceiver.ONE_TIME, false));
    }

    @Test
    public void cancelAlarmLeavesNoneScheduled() {
        reminder.SetAlarm(application, TIME);
        reminder.CancelAlarm(application);

        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void firedAlarmPostsReminderThatOpensGame() throws Exception {
        reminder.SetAlarm(application, TIME);
        // Sends the pending intent as the alarm would, then idles the main looper so the
        // receiver's onReceive runs.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        // The receiver posts its notification under id 10.
        Notification notification = shadowOf(application.getSystemService(NotificationManager.class)).getNotification(10);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // The title is picked at random, so 200 draws collect the possible strings and the posted
        // title is checked against them.
        Set<String> messages = new HashSet<String>();
        for (int i = 0; i < 200; i++) {
            messages.add(reminder.getRandomNotificationString());
        }
        assertTrue(messages.contains(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString()));
        assertTrue(shadowOf(notification.contentIntent).isActivity());
        assertEquals(RaceToFame.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The receiver must have released its wake lock by the time it returns.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
