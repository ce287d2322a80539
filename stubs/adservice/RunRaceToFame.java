/*
 * The start: runs the RaceToFame app in Robolectric, its host, against the ad service's stand-in,
 * and prints what a user would see. Run with: mvn test -Dtest=RunRaceToFame
 */
package adservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalvirel.android.sdk.AdvertisementActivity;
import com.dalvirel.android.sdk.Consts;
import com.dalvirel.android.sdk.DalviRel;
import com.solvitec.racetofame.RaceToFame;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RunRaceToFame {
    /**
     * Starts the ad service's stand-in and points the SDK at it. DalviRel is a singleton that outlives
     * one run in the host: its session and listeners of an earlier service are cleared.
     */
    public static AdServiceStub startAdService() throws Exception {
        for (String name : new String[] {"sessionId", "htmlWrapper", "sessionInterface", "adInterface"}) {
            Field field = DalviRel.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(DalviRel.getInstance(), null);
        }
        AdServiceStub service = new AdServiceStub();
        Consts.API_BASE = service.url();
        Consts.WRAPPER_URL = service.url() + "/android/wrapper.html";
        return service;
    }

    /** Runs the main looper until the check gives a value other than null or false, for at most ten seconds. */
    public static <T> T await(Callable<T> check) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        T result;
        while ((result = check.call()) == null || Boolean.FALSE.equals(result)) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result;
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        AdServiceStub service = startAdService();
        service.addAd("default.milestone", "<h1>Stand-in ad</h1><button onclick=\"ANDROID.close()\">Close</button>");

        RaceToFame app = Robolectric.buildActivity(RaceToFame.class).setup().get();
        Intent adIntent = await(() -> shadowOf(app.getApplication()).getNextStartedActivity());
        AdvertisementActivity ad = Robolectric.buildActivity(AdvertisementActivity.class, adIntent).setup().get();
        WebView shown = (WebView) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Ad screen shows: " + shadowOf(shown).getLastLoadDataWithBaseURL().data);

        ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        System.out.println("Reminder scheduled at " + new Date(alarm.getTriggerAtMs())
                + ", repeating every " + alarm.getIntervalMs() / 3600000 + " hours");
        service.stop();
    }
}
