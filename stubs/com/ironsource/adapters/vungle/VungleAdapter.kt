// Stand-in for ironSource's Vungle adapter (com.ironsource.adapters.vungle.VungleAdapter; not
// served): only the error mapping the interstitial listener calls.
package com.ironsource.adapters.vungle

import com.vungle.ads.VungleError
import unnamed.AdapterErrorType

class VungleAdapter {
    companion object {
        /** A Vungle "no ad to serve" is a no-fill for the mediation; every other error is internal. */
        @JvmStatic
        fun getLoadErrorType(error: VungleError): AdapterErrorType =
            if (error.code == VungleError.NO_SERVE) AdapterErrorType.NO_FILL else AdapterErrorType.INTERNAL
    }
}
