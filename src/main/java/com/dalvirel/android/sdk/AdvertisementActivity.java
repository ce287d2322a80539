/*
 * Shows a full-screen ad whose HTML arrives in the launching intent's "content" extra, rendered in
 * a CustomWebView with an AndroidAdBridge registered for page scripts. The overlaid close button
 * and the back key both go through attemptClose. attemptClose reads two flags on the shared
 * bridge: it does nothing while closeDisabled is set, and otherwise finishes with RESULT_OK if
 * actionTaken is set, or RESULT_CANCELED if it is not. The screen orientation is locked to
 * whatever the device had when the activity was created.
 */
package com.dalvirel.android.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.dalvirel.android.sdk.bridges.AndroidAdBridge;

@SuppressLint("NewApi")
public class AdvertisementActivity extends Activity {
    public CustomWebView webView = null;
    private CustomWebView adWebView;

    private AndroidAdBridge adBridge;

    /**
     * The bridge is built in the constructor, before onCreate, so both web views that register it
     * share one instance and the same flags.
     */
    public AdvertisementActivity() {
        adBridge = new AndroidAdBridge(this);
    }

    /** Called when the activity is first created. */
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        
        // requestWindowFeature must run before setContentView further down, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, 
		                     WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        webView = new CustomWebView(this);
        webView.setWebViewClient(new CustomWebViewClient());
        webView.addJavascriptInterface(adBridge, "ADBRIDGE");
        webView.getSettings().setJavaScriptEnabled(true);
        // 1024*1024*8 caps the app cache at 8388608 bytes. LOAD_CACHE_ELSE_NETWORK serves a cached
        // copy whenever one exists, even a stale one.
        webView.getSettings().setAppCacheMaxSize(1024*1024*8);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setAppCachePath(getCacheDir().getAbsolutePath());
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        
        // This is the view actually placed on screen by setContentView below.
        adWebView = new CustomWebView(this);
        adWebView.getSettings().setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	// Available from API 16 only. It stops pages loaded from file URLs reading other files
        	// or origins.
        	adWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        	adWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        adWebView.setWebChromeClient(new CustomWebViewChromeClient());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	// The bridge is exposed as "ANDROID" only from API 17, so on older releases scripts in
        	// this page see no bridge object.
        	adWebView.addJavascriptInterface(adBridge, "ANDROID");
        }
        adWebView.setWebViewClient(new WebViewClient(){
        	@Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // These settings are reapplied after every page load, not only once at creation.
                view.setBackgroundColor(Color.TRANSPARENT);
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                	view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }
        });

        // Tapping the drawn close icon goes through the same rules as the back key.
        adWebView.getCloseButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtil.debug("CloseButton clicked");
                attemptClose();
            }
        });

        String content = intent.getStringExtra("content");
        // A missing extra gives null content. The base URL points at the app's private files
        // directory, so relative references in the ad HTML resolve there.
        adWebView.loadDataWithBaseURL("file://" + getFilesDir(), content, "text/html", "utf-8", "");

        Configuration config = getResources().getConfiguration();

        // Any orientation that is not landscape, including undefined, locks to portrait.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(adWebView);
        // Applied after setContentView so the window fills the screen in both directions.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                              ViewGroup.LayoutParams.MATCH_PARENT);

        LogUtil.debug("AdActivity created");
    }

    @Override
    public void onBackPressed() {
        LogUtil.debug("Back button pressed");
        // super is not called, so the default finish is replaced and the press is ignored while
        // close is disabled.
        attemptClose();
    }

    @Override
    public void onPause() {
        super.onPause();

        LogUtil.debug("onPause called");
    }

    @Override
    public void onResume() {
        super.onResume();

        LogUtil.debug("onResume called");
    }

    @Override
    public void onStop() {
        super.onStop();

        LogUtil.debug("onStop called");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LogUtil.debug("onDestroy called");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        LogUtil.debug("onSaveInstanceState called");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        LogUtil.debug("onRestoreInstanceState called");
    }

    /**
     * Reports RESULT_OK only when the bridge recorded an action; every other close reports
     * RESULT_CANCELED.
     */
    public void attemptClose() {
        if (adBridge.closeDisabled) {
            LogUtil.debug("Close disabled by ad unit");
        } else {
            if (adBridge.actionTaken) {
                setResult(RESULT_OK);
            } else {
                setResult(RESULT_CANCELED);
            }

            LogUtil.debug("Shutting down ad activity");
            this.finish();
        }
    }

    /**
     * Only logs. onReceivedError does not call super, so the failure is reported nowhere but the
     * debug log.
     */
    private class CustomWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            LogUtil.debug("onPageFinished called");
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            LogUtil.debug("WebView error: " + description);
        }
    }

    public void hideCloseButton() {
        // INVISIBLE keeps the button's slot in the overlay but hides it, and hidden views get no
        // taps. Both this method and showCloseButton need onCreate to have run, since adWebView is
        // null before that.
        adWebView.getCloseButton().setVisibility(View.INVISIBLE);
    }

    public void showCloseButton() {
        adWebView.getCloseButton().setVisibility(View.VISIBLE);
    }
}
