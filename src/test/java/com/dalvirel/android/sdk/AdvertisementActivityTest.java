/*
 * Robolectric tests of the ad screen. Each test opens AdvertisementActivity with an HTML "content"
 * extra and takes the web view that is the first child of the content view. It reaches the page's
 * side through the JavaScript interface registered under the name ANDROID. The tests drive that
 * bridge and the close button, then check the finish state, the result code, toasts, started
 * intents and the requested orientation. Bridge commands take a JSON string, and malformed ones
 * must leave the screen unchanged.
 */
package com.dalvirel.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;

import com.dalvirel.android.sdk.bridges.AndroidAdBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementActivityTest {
    private static final String CONTENT = "<html><body><p>Casting call</p></body></html>";
    private AdvertisementActivity activity;
    private CustomWebView shown;
    private AndroidAdBridge page;

    /**
     * Runs before each test and may be called again from inside a test; each call rebuilds
     * activity, shown and page from scratch.
     */
    @Before
    public void openAdScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdvertisementActivity.class);
        intent.putExtra("content", CONTENT);
        activity = Robolectric.buildActivity(AdvertisementActivity.class, intent).setup().get();
        shown = (CustomWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // This is null when the activity registered no interface under that name, which the API 16
        // test relies on.
        page = (AndroidAdBridge) shadowOf(shown).getJavascriptInterface("ANDROID");
    }

    @Test
    public void adScreenShowsContent() {
        assertEquals(CONTENT, shadowOf(shown).getLastLoadDataWithBaseURL().data);
        assertEquals("text/html", shadowOf(shown).getLastLoadDataWithBaseURL().mimeType);
    }

    @Test
    public void pageGetsNoBridgeBelowApi17() {
        int sdk = Build.VERSION.SDK_INT;
        // The reported SDK level is lowered only while the screen is rebuilt. The finally block
        // restores it, so later tests see the real value even if the build throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
        try {
            openAdScreen();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(CONTENT, shadowOf(shown).getLastLoadDataWithBaseURL().data);
        // Below API 17 the content is still loaded, but no bridge is exposed to the page.
        assertNull(page);
    }

    @Test
    public void closeButtonClosesCanceledWithoutAction() {
        shown.getCloseButton().performClick();
        assertTrue(activity.isFinishing());
        // The close button with no page action taken ends with RESULT_CANCELED; compare the OK
        // result in the next test.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void backClosesOkAfterAction() {
        page.actionTaken();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Once actionTaken has been called, closing by back ends with RESULT_OK instead of
        // canceled.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void disabledCloseKeepsScreenOpenUntilEnabled() {
        // While close is disabled, none of the three close paths (button, back, page close)
        // finishes the activity. After enableClose, the page's close works again.
        page.disableClose("{}");
        shown.getCloseButton().performClick();
        activity.onBackPressed();
        page.close();
        assertFalse(activity.isFinishing());

        page.enableClose("{}");
        page.close();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageCommandsAlertOpenLinkCalendarAndOrientation() {
        page.alert("{\"message\":\"You got the part!\"}");
        assertEquals("You got the part!", ShadowToast.getTextOfLatestToast());

        page.openLink("{\"url\":\"https://example.com/premiere\"}");
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("https://example.com/premiere"), link.getData());

        // startsAt and endsAt are JSON strings that must arrive as the long extras 1000 and 2000;
        // extraEmail is sent but not checked here.
        page.addToCalendar("{\"startsAt\":\"1000\",\"endsAt\":\"2000\",\"title\":\"Premiere\","
                + "\"message\":\"Red carpet\",\"extraEmail\":\"fan@example.com\"}");
        Intent event = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        assertEquals(1000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(2000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Premiere", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Red carpet", event.getStringExtra(CalendarContract.Events.DESCRIPTION));

        page.lockOrientation("{\"orientation\":\"landscape\"}");
        // Each lockOrientation call replaces the previous lock: first landscape, then portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        page.lockOrientation("{\"orientation\":\"portrait\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void hideAndShowCloseButton() {
        page.hideClose("{}");
        // Hiding uses INVISIBLE rather than GONE, so the button keeps its place in the layout.
        assertEquals(View.INVISIBLE, shown.getCloseButton().getVisibility());
        page.showClose("{}");
        assertEquals(View.VISIBLE, shown.getCloseButton().getVisibility());
    }

    @Test
    public void malformedCommandsAreIgnored() {
        // Each command is malformed in a different way: not JSON, truncated JSON, a non-numeric
        // time, and an array where an object is expected.
        page.alert("not json");
        page.openLink("{");
        page.addToCalendar("{\"startsAt\":\"soon\"}");
        page.lockOrientation("[]");

        // No toast, no started activity and a screen still open show that none of the four bad
        // commands had a visible effect.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
