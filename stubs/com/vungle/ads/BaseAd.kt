// Stand-in for the Vungle SDK's base ad (com.vungle.ads.BaseAd; the Vungle SDK is not served).
package com.vungle.ads

/** A loaded or loading ad. The SDK fills in the creative id when the ad loads. */
open class BaseAd {
    var creativeId: String? = null
}
