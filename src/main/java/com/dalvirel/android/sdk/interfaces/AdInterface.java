package com.dalvirel.android.sdk.interfaces;

import android.content.Intent;

import com.dalvirel.android.sdk.DalviRel;

/**
 * Notified when an ad is ready to be shown or is unavailable.
 */
public interface AdInterface extends DalviRel.AdInterface {
    public void onAdReady(Intent intent);
    public void onAdUnavailable();
}
