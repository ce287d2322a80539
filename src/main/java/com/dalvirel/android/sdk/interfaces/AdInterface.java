package com.dalvirel.android.sdk.interfaces;

import android.content.Intent;

/**
 * Notified when an ad is ready to be shown or is unavailable.
 */
public interface AdInterface {
    public void onAdReady(Intent intent);
    public void onAdUnavailable();
}
