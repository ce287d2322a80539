/*
 * Singleton entry point that runs the ad flow in two asynchronous stages. startSession posts the
 * app token and device details to the sessions endpoint and keeps the returned id. It then
 * downloads the HTML wrapper with that id as a query parameter, and the session counts as started
 * only when both steps succeed. showAd posts a fill request for a zone; when it is filled, the ad
 * content is placed into the wrapper and an intent for AdvertisementActivity goes to the ad
 * interface, or is started directly. Results reach callers only through the optional interfaces,
 * from onPostExecute or synchronously when a session already exists.
 */
package com.dalvirel.android.sdk;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.dalvirel.android.sdk.model.FillRequest;

import java.util.HashMap;

import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class DalviRel {
    private SessionInterface sessionInterface = null;
    private AdInterface adInterface = null;

    private Application application = null;
    /**
     * Stays null until a session response is parsed. showAd refuses to request ads while it is
     * null.
     */
    private String sessionId = null;
    private String appId = null;
    /**
     * Set only by a successful wrapper download. notifyAdReady inserts ad content into it.
     */
    private String htmlWrapper = null;

    private HashMap<String, Boolean> reportedImpressions = new HashMap<String, Boolean>();

    public interface SessionInterface {
        public void onSessionStarted();
        public void onSessionFailed();
    }

    public interface AdInterface {
        public void onAdReady(Intent intent);
        public void onAdUnavailable();
    }

    /**
     * The holder class is initialized on the first getInstance call, which creates the single
     * instance then.
     */
    private static class SingletonHolder {
        public static final DalviRel INSTANCE = new DalviRel();
    }

    public static DalviRel getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Sets the session interface.
     */
    public void setSessionInterface(SessionInterface _interface) {
        this.sessionInterface = _interface;
    }
    
    /**
     * Sets the ad interface.
     */
    public void setAdInterface(AdInterface _interface) {
        this.adInterface = _interface;
    }

    /**
     * Downloads the HTML wrapper. This must occur after starting a session, as we must download
     * it with the session ID as a GET parameter.
     */
    private void downloadWrapper() {
        LogUtil.debug("Dowloading wrapper...");

        // Any exception, including a network failure, makes the task return null, which the main
        // thread reports as a failed session.
        class DownloadWrapperTask extends AsyncTask<Void, Void, String> {
            @Override
            protected String doInBackground(Void... params) {
                String content;

                try {
                    Uri.Builder builder = Uri.parse(Consts.WRAPPER_URL).buildUpon();
                    // Uri.Builder encodes the session id as a query parameter.
                    builder.appendQueryParameter("session_id", sessionId);

                    content = HTTPUtil.doGet(builder.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    content = null;
                }

                return content;
            }

            @Override
            protected void onPostExecute(String wrapper) {
                if (wrapper == null) {
                    notifySessionFailed();
                } else {
                    htmlWrapper = wrapper;
                    notifySessionStarted();
                }
            }
        }

        // This task runs only from StartSessionTask.onPostExecute, after sessionId has been
        // assigned.
        new DownloadWrapperTask().execute();
    }

    /**
     * Starts a new session.
     */
    public void startSession(Application _application, String _appId) {
        // These fields are overwritten on every call, even when a session already exists.
        application = _application;
        appId = _appId;

        // Once sessionId is set, later calls skip both requests and report the session as started
        // straight away.
        if (sessionId != null) {
            LogUtil.debug("Session already started");

            notifySessionStarted();
        } else {
            class StartSessionTask extends AsyncTask<String, Void, String> {
                @Override
                protected String doInBackground(String... params) {
                    String appId = params[0];
                    String response;
                    JSONObject parameters;

                    try {
                        Uri.Builder builder = Uri.parse(Consts.API_BASE).buildUpon();
                        // The resulting endpoint is API_BASE followed by /api/sessions.json.
                        builder.appendPath("api").appendPath("sessions.json");

                        HashMap<String, String> ids = DeviceUtil.getDeviceIds(application);
                        
                        // See if we can get screen dimensions
                        WindowManager wm = (WindowManager)application.getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        Point size = new Point();
                        int screenWidth, screenHeight;
                        
                        // Display.getSize needs API 13. Older releases fall back to getWidth and
                        // getHeight.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                        	display.getSize(size);
                        	screenWidth = size.x;
                        	screenHeight = size.y;
                        } else {
                        	screenWidth = display.getWidth();
                        	screenHeight = display.getHeight();
                        }

                        String connectionType;
                        
                        // The value is "wifi" when ConnectionUtil reports Wi-Fi or a fast link,
                        // and "cell" for any other result.
                        if (ConnectionUtil.isConnectedWifi(application) || ConnectionUtil.isConnectedFast(application)) {
                            connectionType = "wifi";
                        } else {
                            connectionType = "cell";
                        }
                        
                        JSONObject deviceIds = new JSONObject();
                    	for (String key : ids.keySet()) {
                    		deviceIds.put(key, ids.get(key));
                    	}
                        
                        JSONObject deviceInfo = new JSONObject();
                        deviceInfo.put("ua", DeviceUtil.getUserAgent(application));
                        deviceInfo.put("os", "Android");
                        deviceInfo.put("platform", "Android-" + Build.VERSION.SDK_INT);
                        deviceInfo.put("model", Build.MODEL);
                        deviceInfo.put("maker", Build.MANUFACTURER);
                        // For example, 1080 by 1920 is sent as "1080x1920".
                        deviceInfo.put("screen", String.valueOf(screenWidth) + "x" + String.valueOf(screenHeight));
                        deviceInfo.put("connection_type", connectionType);
                        deviceInfo.put("ids", deviceIds);

                        parameters = new JSONObject();
                        parameters.put("app_token", appId);
                        parameters.put("device", deviceInfo);
                    	
                        response = HTTPUtil.doPost(builder.build().toString(), parameters.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        response = null;
                    }

                    return response;
                }

                @Override
                protected void onPostExecute(String response) {
                    if (response == null) {
                        notifySessionFailed();
                        return;
                    }

                    try {
                        JSONObject session = new JSONObject(response);
                        // The response must be JSON with a string "id". Anything else fails the
                        // session without downloading the wrapper.
                        sessionId = session.getString("id");
                    } catch (Exception e) {
                        e.printStackTrace();

                        notifySessionFailed();

                        return;
                    }

                    // The wrapper URL needs the session id, so it can only be fetched at this
                    // point.
                    downloadWrapper();
                }
            }

            new StartSessionTask().execute(appId);
        }
    }
    
    /**
     * Convenience method to display an ad.  Simply calls showAd() with options containing a zone_slug value of 'default.milestone'.
     */
    public void showAd() {
    	HashMap<String, Object> options = new HashMap<String, Object>();
    	options.put("zone_slug", "default.milestone");
    	showAd(options);
    }

    /**
    * Attempts to show an ad. If an ad isn't available, the adUnavailable callback will fire. Otherwise the ad intent
    * is handed to the ad interface, or started directly if no ad interface is set.
    * The zone slug is taken from 'milestone_unique_id' if present, otherwise from 'zone_slug'.
    * If neither is supplied in the parameters, then zone_slug is set to the value 'default.milestone'.
    *
    * @param options A HashMap of key value pairs which can include 'milestone_unique_id' and 'zone_slug'; it is passed on to the ad as JSON.
    *
    */
    public void showAd(final HashMap<String, Object> options) {
        // Without a session the ad is reported unavailable at once and no request is sent.
        if (sessionId == null) {
            notifyAdUnavailable();
            return;
        }

        String zoneSlug;

        // milestone_unique_id wins over zone_slug, so {zone_slug:"a", milestone_unique_id:"b"}
        // requests zone "b". The chosen value must be a String, or the cast throws to the caller.
        if (options.containsKey("milestone_unique_id")) {
            zoneSlug = (String)options.get("milestone_unique_id");
        } else if (options.containsKey("zone_slug")) {
            zoneSlug = (String)options.get("zone_slug");
        } else {
            zoneSlug = "default.milestone";
        }

        // A final copy lets the anonymous task below read the slug.
        final String finalZoneSlug = zoneSlug;

        // Call request fill
        new FillRequestTask() {
            @Override
            protected void onPostExecute(String filledRequest) {
                if (filledRequest == null) {
                    notifyAdUnavailable();
                    return;
                } else {
                    try {
                        JSONObject filledRequestJson = new JSONObject(filledRequest);
                        FillRequest fillRequest = new FillRequest();
                        fillRequest.id = filledRequestJson.getString("id");
                        fillRequest.filled = filledRequestJson.getBoolean("filled");

                        // An unfilled response is reported as unavailable before "content" is
                        // read, so it may leave that field out.
                        if (!fillRequest.filled) {
                            notifyAdUnavailable();
                            return;
                        }

                        // get().toString() accepts content sent either as a string or as nested
                        // JSON, which becomes its JSON text.
                        fillRequest.content = filledRequestJson.get("content").toString();

                        notifyAdReady(fillRequest, finalZoneSlug, options);
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyAdUnavailable();
                        return;
                    }
                }
            }
        }.execute(zoneSlug);
    }

    private void notifySessionFailed() {
        LogUtil.debug("Session failed!");

        if (sessionInterface != null) {
            sessionInterface.onSessionFailed();
        }
    }
    
    private void notifySessionStarted() {
        LogUtil.debug("Session started");

        if (sessionInterface != null) {
            sessionInterface.onSessionStarted();
        }
    }

    private void notifyAdUnavailable() {
        LogUtil.debug("Ad unavailable");

        if (adInterface != null) {
            adInterface.onAdUnavailable();
        }
    }

    /**
     * String.replace swaps every occurrence of the literal {{content}} marker in the wrapper for
     * the ad content.
     */
    private void notifyAdReady(FillRequest fillRequest, String zoneId, HashMap<String, Object> options) {
        LogUtil.debug("Ad available");

        Intent intent = new Intent(application, AdvertisementActivity.class);
        String html = htmlWrapper.replace("{{content}}", fillRequest.content);
        String optionsString = null;

        try {
            // If the options cannot be converted to JSON, the "options" extra is put as null.
            JSONObject optionsJson = new JSONObject(options);
            optionsString = optionsJson.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        intent.putExtra("content", html);
        intent.putExtra("fill_request_id", fillRequest.id);
        intent.putExtra("options", optionsString);

        // With an ad interface, the caller decides how to launch the intent. Without one, NEW_TASK
        // is required because the application context is not an Activity.
        if (adInterface != null) {
            adInterface.onAdReady(intent);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            application.startActivity(intent);
        }
    }

    /**
     * Sends the same device details as the session request, plus session_id and zone_slug, to
     * /api/fill_requests.json. Any exception returns null, which the caller treats as no ad.
     */
    class FillRequestTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                String zoneSlug = params[0];
                String response;
                JSONObject parameters;

                Uri.Builder builder = Uri.parse(Consts.API_BASE).buildUpon();
                builder.appendPath("api").appendPath("fill_requests.json");

                HashMap<String, String> ids = DeviceUtil.getDeviceIds(application);
                
                // See if we can get screen dimensions
                WindowManager wm = (WindowManager)application.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                int screenWidth, screenHeight;
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                	display.getSize(size);
                	screenWidth = size.x;
                	screenHeight = size.y;
                } else {
                	screenWidth = display.getWidth();
                	screenHeight = display.getHeight();
                }

                String connectionType;
                
                if (ConnectionUtil.isConnectedWifi(application) || ConnectionUtil.isConnectedFast(application)) {
                    connectionType = "wifi";
                } else {
                    connectionType = "cell";
                }
                
                JSONObject deviceIds = new JSONObject();
            	for (String key : ids.keySet()) {
            		deviceIds.put(key, ids.get(key));
            	}
                
                JSONObject deviceInfo = new JSONObject();
                deviceInfo.put("ua", DeviceUtil.getUserAgent(application));
                deviceInfo.put("os", "Android");
                deviceInfo.put("platform", "Android-" + Build.VERSION.SDK_INT);
                deviceInfo.put("model", Build.MODEL);
                deviceInfo.put("maker", Build.MANUFACTURER);
                deviceInfo.put("screen", String.valueOf(screenWidth) + "x" + String.valueOf(screenHeight));
                deviceInfo.put("connection_type", connectionType);
                deviceInfo.put("ids", deviceIds);

                parameters = new JSONObject();
                // sessionId is read here on the background thread.
                parameters.put("session_id", sessionId);
                parameters.put("zone_slug", zoneSlug);
                parameters.put("device", deviceInfo);

                response = HTTPUtil.doPost(builder.build().toString(), parameters.toString());

                return response;
            } catch (Exception e) {
                e.printStackTrace();

                return null;
            }
        }
    }
}
