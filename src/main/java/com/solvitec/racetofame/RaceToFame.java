/*
 * Sets up the game's start screen. On create it registers itself for session callbacks and starts
 * a DalviRel session with the app id. It also schedules a reminder one week ahead. Once the
 * session has started it asks for an ad, and a failed session is only logged.
 */
package com.solvitec.racetofame;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.dalvirel.android.sdk.DalviRel;
import com.dalvirel.android.sdk.interfaces.SessionInterface;

public class RaceToFame extends Activity implements SessionInterface {
	/**
	 * One week in milliseconds: 1000 × 60 × 60 × 24 × 7 = 604,800,000.
	 */
	private static final long WEEK = 1000L * 60 * 60 * 24 * 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DalviRel dalviRel = DalviRel.getInstance();
		// The listener is registered before startSession so the started or failed callback reaches
		// this activity.
		dalviRel.setSessionInterface(this);
		dalviRel.startSession(getApplication(), getString(R.string.app_id));

		new AlarmManagerBroadcastReceiver().SetAlarm(this, System.currentTimeMillis() + WEEK);
	}

	@Override
	public void onSessionStarted() {
		DalviRel.getInstance().showAd();
	}

	@Override
	public void onSessionFailed() {
		Log.w("RaceToFame", "DalviRel session failed");
	}
}
