package com.jalmenex.imovie_cast;

import com.google.android.gms.cast.framework.SessionManager;

/**
 * Ends the current Cast session (stopping the receiver app); posted one second after the stop
 * request to the media client on task removal.
 */
public final class DeferredCall implements Runnable {
    private final SessionManager sessionManager;

    DeferredCall(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override public void run() {
        sessionManager.endCurrentSession(true);
    }
}
