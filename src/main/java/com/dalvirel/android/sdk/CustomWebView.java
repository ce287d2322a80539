/*
 * A WebView with a fixed strip across its top that holds a CloseButtonView aligned to the right.
 * runScript runs JavaScript in the current page by loading it as a javascript: URL.
 */
package com.dalvirel.android.sdk;

import android.content.Context;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

public class CustomWebView extends WebView {
    private CloseButtonView closeButton;

    public CustomWebView(Context context) {
        super(context);

        final float scale = getContext().getResources().getDisplayMetrics().density;

        // Converts 32dp to pixels with rounding: at density 2.0, 32*2+0.5 = 64.5, which truncates
        // to 64.
        int statusBarHeight = (int)(32 * scale + 0.5f);
        int closeButtonHeight = (int)(32 * scale + 0.5f);


        RelativeLayout statusBar = new RelativeLayout(context);
        // A WebView is an AbsoluteLayout, so the strip uses that layout's params: full width,
        // placed at (0,0).
        statusBar.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, statusBarHeight, 0, 0));

        RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(closeButtonHeight, closeButtonHeight);
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        closeButton = new CloseButtonView(context);
        closeButton.setLayoutParams(closeButtonParams);

        statusBar.addView(closeButton);

        LogUtil.debug("finished setting up");
        addView(statusBar);
    }

    public CloseButtonView getCloseButton() {
        return closeButton;
    }

    public void runScript(String script) {
        // The script text is appended as is after the javascript: prefix.
        String fullScript = "javascript:" + script;
        LogUtil.debug("Running script: " + fullScript);
        loadUrl(fullScript);
    }
}
