package com.jalmenex.imovie_cast;

import android.os.SystemClock;
import android.util.Log;

/**
 * The gateway's watch tasks; the id says which one. 0 is the idle check, first run one minute
 * after creation and then once a minute until the service is destroyed: postDelayed counts
 * uptime, which stops in deep sleep, so the guard timeout can lag behind its deadline, and the
 * check runs the guard once the deadline has passed on the elapsedRealtime clock. 1 is the status
 * refresh posted on create, which logs which locks are held.
 */
public final class GatewayWatchTask implements Runnable {
    private static final String TAG = "ImovieCastGateway";
    private static final long IDLE_CHECK_INTERVAL_MS = 60_000L;

    private final CastGatewayService service;
    private final int id;

    GatewayWatchTask(CastGatewayService service, int id) {
        this.service = service;
        this.id = id;
    }

    @Override public void run() {
        switch (id) {
            case 0:
                Long deadline = service.guardDeadline;
                if (deadline != null && SystemClock.elapsedRealtime() >= deadline) {
                    service.guardTimeout.run();
                    return;
                }
                if (!service.destroyed) {
                    service.handler.postDelayed(this, IDLE_CHECK_INTERVAL_MS);
                }
                break;
            case 1:
                Log.i(TAG, "gateway status: " + service.lockStatus());
                break;
        }
    }
}
