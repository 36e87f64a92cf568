/*
 * Forwards Vungle interstitial ad callbacks to the mediation listener given at construction,
 * logging each one through ADAPTER_CALLBACK. Load, click and play-failure events go through
 * InterstitialListener, while impression and end go through ShowListener, so the one listener must
 * implement both or the casts throw. Load errors are mapped with VungleAdapter.getLoadErrorType
 * before forwarding; start and left-application events are only logged.
 */
package com.ironsource.adapters.vungle.interstitial

import com.ironsource.adapters.vungle.VungleAdapter
import com.vungle.ads.BaseAd
import com.vungle.ads.InterstitialAdListener
import com.vungle.ads.VungleError
import unnamed.AdapterLog.ADAPTER_CALLBACK
import unnamed.AdListener
import unnamed.BooleanHashes
import unnamed.InterstitialListener
import unnamed.ShowListener

class VungleInterstitialListener(
    private val listener: AdListener
) : InterstitialAdListener {

    override fun onAdClicked(baseAd: BaseAd) {
        ADAPTER_CALLBACK.verbose()
        (listener as InterstitialListener).onAdClicked()
    }

    override fun onAdEnd(baseAd: BaseAd) {
        ADAPTER_CALLBACK.verbose()
        (listener as ShowListener).onAdEnded()
    }

    override fun onAdFailedToLoad(baseAd: BaseAd, adError: VungleError) {
        ADAPTER_CALLBACK.error("Failed to load, errorCode = ${adError.code}, errorMessage = ${adError.errorMessage}")
        (listener as InterstitialListener).onAdLoadFailed(VungleAdapter.getLoadErrorType(adError), adError.code, adError.errorMessage)
    }

    override fun onAdFailedToPlay(baseAd: BaseAd, adError: VungleError) {
        ADAPTER_CALLBACK.error("Failed to play, errorCode = ${adError.code}, errorMessage = ${adError.errorMessage}")
        (listener as InterstitialListener).onAdShowFailed(adError.code, adError.errorMessage)
    }

    override fun onAdImpression(baseAd: BaseAd) {
        ADAPTER_CALLBACK.verbose()
        (listener as ShowListener).onAdImpression()
    }

    override fun onAdLeftApplication(baseAd: BaseAd) {
        ADAPTER_CALLBACK.verbose()
    }

    override fun onAdLoaded(baseAd: BaseAd) {
        // A null creative id is logged as an empty string, and only a non-empty id is reported as
        // extra load data.
        baseAd.creativeId.also { creativeId ->
            BooleanHashes.formatAndLog(arrayOf<Any>(creativeId ?: ""), 1, "creativeId = %s", ADAPTER_CALLBACK)

            if (!creativeId.isNullOrEmpty()) {
                (listener as InterstitialListener).onAdLoadSuccessWithExtraData(mapOf("creativeId" to creativeId))
                // Returning here keeps onAdLoadSuccess from also firing; for example, id "abc"
                // reports only the map, while a null or empty id reports plain success.
                return
            }
        }

        (listener as InterstitialListener).onAdLoadSuccess()
    }

    override fun onAdStart(baseAd: BaseAd) {
        ADAPTER_CALLBACK.verbose()
    }

}
