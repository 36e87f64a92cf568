// Stand-in for the Vungle SDK's error (com.vungle.ads.VungleError).
package com.vungle.ads

/** An SDK error: a numeric code and a message. */
class VungleError(val code: Int, val errorMessage: String) : Exception(errorMessage) {
    companion object {
        /** The ad server had no ad to serve (no fill). */
        const val NO_SERVE = 10001
    }
}
