package com.jalmenex.imovie_cast;

import android.util.Log;

/**
 * The gateway's delayed stops; the id says which one. 0 stops the gateway three seconds after a
 * task removal stopped a receiver that played media served from this device. 1 is the guard
 * timeout: it stops the gateway when the bounded session recovery window runs out.
 */
public final class GatewayTask implements Runnable {
    private static final String TAG = "ImovieCastGateway";

    private final CastGatewayService service;
    private final int id;

    GatewayTask(CastGatewayService service, int id) {
        this.service = service;
        this.id = id;
    }

    @Override public void run() {
        switch (id) {
            case 0:
                service.stopGateway();
                break;
            case 1:
                Log.w(TAG, "bounded session recovery ran out; stopping gateway");
                service.stopGateway();
                break;
        }
    }
}
