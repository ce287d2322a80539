package com.dalvirel.android.sdk.interfaces;

/**
 * Activities may implement this interface to be notified
 * when DalviRel has started a session.
 */
public interface SessionInterface {
    public void onSessionStarted();
    public void onSessionFailed();
}
