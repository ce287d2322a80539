package com.dalvirel.android.sdk.interfaces;

import com.dalvirel.android.sdk.DalviRel;

/**
 * Activities may implement this interface to be notified
 * when DalviRel has started a session.
 */
public interface SessionInterface extends DalviRel.SessionInterface {
    public void onSessionStarted();
    public void onSessionFailed();
}
