package com.jalmenex.imovie_cast;

import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;

/**
 * The gateway's Cast session listener. Each session
 * event that carries a status code (the error of an end or of a failed start or resume, the
 * reason of a suspension) goes to {@link CastGatewayService#handleSessionStatus} with that code;
 * a resumed or newly started session ends the recovery window (clears the guard), so that a later
 * drop gets a window of its own; the other events carry none.
 */
public final class GatewaySessionListener implements SessionManagerListener<CastSession> {
    private final CastGatewayService service;

    GatewaySessionListener(CastGatewayService service) {
        this.service = service;
    }

    @Override public void onSessionEnded(CastSession session, int error) {
        service.handleSessionStatus(session, error);
    }

    @Override public void onSessionStartFailed(CastSession session, int error) {
        service.handleSessionStatus(session, error);
    }

    @Override public void onSessionResumeFailed(CastSession session, int error) {
        service.handleSessionStatus(session, error);
    }

    @Override public void onSessionSuspended(CastSession session, int reason) {
        service.handleSessionStatus(session, reason);
    }

    @Override public void onSessionStarting(CastSession session) { }

    @Override public void onSessionStarted(CastSession session, String sessionId) {
        service.clearGuard();
    }

    @Override public void onSessionEnding(CastSession session) { }

    @Override public void onSessionResuming(CastSession session, String sessionId) { }

    @Override public void onSessionResumed(CastSession session, boolean wasSuspended) {
        service.clearGuard();
    }
}
