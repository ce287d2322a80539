/*
 * Sends page console output and load progress to the SDK debug log, with console lines formatted
 * as message;line;source.
 */
package com.dalvirel.android.sdk;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class CustomWebViewChromeClient extends WebChromeClient {
    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        LogUtil.debug(message + ";" + lineNumber + ";" + sourceID);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        LogUtil.debug("Called w/ progress: " + newProgress);
    }
}
