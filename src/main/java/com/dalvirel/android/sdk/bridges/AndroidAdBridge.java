/*
 * Exposes commands that JavaScript in the ad's WebView can call on the owning
 * AdvertisementActivity, most of them taking a JSON string of options. Some commands act right
 * away: a toast, a browser or calendar intent, an orientation lock, or a close attempt. Others
 * only set the public flags actionTaken and closeDisabled for other code to read.
 * JavascriptInterface calls arrive on a WebView background thread, so the close-button visibility
 * changes are posted to the UI thread. Any parse or launch failure is caught and printed, so a bad
 * payload simply does nothing.
 */
package com.dalvirel.android.sdk.bridges;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.dalvirel.android.sdk.AdvertisementActivity;
import com.dalvirel.android.sdk.LogUtil;

import org.json.JSONObject;

/**
 * Handle JavaScript calls from the Advertisement WebView here.
 */
public class AndroidAdBridge {

    private AdvertisementActivity activity = null;
    /**
     * Set to true only by actionTaken(), and nothing in this class ever resets it.
     */
    public boolean actionTaken = false;
    /**
     * This class only writes the flag, through disableClose and enableClose; close() still calls
     * attemptClose without checking it.
     */
    public boolean closeDisabled = false;

    public AndroidAdBridge(AdvertisementActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void alert(String json) {
        try {

            LogUtil.debug("Got alert command");
            JSONObject options = new JSONObject(json);

            // getString throws if "message" is absent, and the catch below then skips the toast.
            Toast toast = Toast.makeText(activity, options.getString("message"), Toast.LENGTH_LONG);
            toast.show();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void close() {
        LogUtil.debug("Got close command");
        activity.attemptClose();
    }

    @JavascriptInterface
    public void openLink(String json) {
        try {
            JSONObject options = new JSONObject(json);
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(options.getString("url")));
            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the component makes the system resolve the intent by action, category and
            // URI rather than by a fixed target.
            browserIntent.setComponent(null);
            activity.startActivity(browserIntent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void actionTaken() {
        try {
            LogUtil.debug("Got action taken command");
            actionTaken = true;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void lockOrientation(String json) {
        LogUtil.debug("Got lock orientation command");

        try {
            JSONObject options = new JSONObject(json);

            // get() returns an Object, so equals compares its value with the literal; any other
            // value leaves the orientation unchanged, and a missing key throws and is caught.
            if(options.get("orientation").equals("landscape")) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            if(options.get("orientation").equals("portrait")) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    @JavascriptInterface
    public void addToCalendar(String json) {
        LogUtil.debug("Adding to calendar");
        try {
            JSONObject options = new JSONObject(json);

            // Both times arrive as strings and are parsed to long, so a non-numeric value throws
            // NumberFormatException and no intent is started.
            long startsAt = Long.parseLong(options.getString("startsAt"));
            long endsAt = Long.parseLong(options.getString("endsAt"));
            String title = options.getString("title");
            String message = options.getString("message");
            String extraEmail = options.getString("extraEmail");

            // API 14 and later use the CalendarContract insert intent, and older devices fall back
            // to the legacy event-edit intent below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Intent intent = new Intent(Intent.ACTION_INSERT)
                        .setData(CalendarContract.Events.CONTENT_URI)
                        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startsAt)
                        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endsAt)
                        .putExtra(CalendarContract.Events.TITLE, title)
                        .putExtra(CalendarContract.Events.DESCRIPTION, message)
                        .putExtra(CalendarContract.Events.EVENT_LOCATION, title)
                        .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY)
                        .putExtra(Intent.EXTRA_EMAIL, extraEmail);

                activity.startActivity(intent);
            } else {
                // This fallback marks the event as all-day and yearly-recurring, and it drops
                // message and extraEmail.
                Intent intent = new Intent(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");
                intent.putExtra("beginTime", startsAt);
                intent.putExtra("allDay", true);
                intent.putExtra("rrule", "FREQ=YEARLY");
                intent.putExtra("endTime", endsAt);
                intent.putExtra("title", title);
                activity.startActivity(intent);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The json argument is ignored; only the flag changes.
     */
    @JavascriptInterface
    public void disableClose(String json) {
        LogUtil.debug("Disabling close");
        closeDisabled = true;
    }

    @JavascriptInterface
    public void enableClose(String json) {
        LogUtil.debug("Enabling close");
        closeDisabled = false;
    }

    @JavascriptInterface
    public void hideClose(String json) {
        LogUtil.debug("Hiding close button");
        // View changes must run on the UI thread, not on the JavaScript bridge thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.hideCloseButton();
            }
        });
    }

    @JavascriptInterface
    public void showClose(String json) {
        LogUtil.debug("Showing close button");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showCloseButton();
            }
        });
    }

}
