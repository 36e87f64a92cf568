package com.jalmenex.ipelis

import android.os.Bundle
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.ironsource.adapters.vungle.interstitial.VungleInterstitialListener
import com.unity3d.mediation.LevelPlay
import com.vungle.ads.BaseAd
import com.vungle.ads.VungleError
import com.vungle.ads.internal.ConfigManager
import com.vungle.ads.internal.ilrd.IlrdEventFactory
import com.vungle.ads.internal.ilrd.provider.LevelPlayImpressionSubscriber
import com.vungle.ads.internal.ilrd.provider.MaxCommunicatorSubscriber
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.AdapterErrorType
import unnamed.ImpressionData
import unnamed.InterstitialListener
import unnamed.ShowListener

/**
 * Plays the ad SDKs' side against the glue: fires each Vungle interstitial event, publishes a MAX
 * revenue message and delivers a LevelPlay impression, then prints what reached the mediation
 * listener and which ILRD events were submitted. Run with `mvn -q test -Dtest=AdGlueExample`.
 */
@RunWith(RobolectricTestRunner::class)
class AdGlueExample {

    /** The mediation side: prints each callback it gets. */
    private object PrintingListener : InterstitialListener, ShowListener {
        override fun onAdLoadSuccess() = println("mediation <- onAdLoadSuccess")
        override fun onAdLoadSuccessWithExtraData(extraData: Map<String, Any>) =
            println("mediation <- onAdLoadSuccessWithExtraData $extraData")
        override fun onAdLoadFailed(errorType: AdapterErrorType, errorCode: Int, errorMessage: String) =
            println("mediation <- onAdLoadFailed $errorType $errorCode $errorMessage")
        override fun onAdShowFailed(errorCode: Int, errorMessage: String) =
            println("mediation <- onAdShowFailed $errorCode $errorMessage")
        override fun onAdClicked() = println("mediation <- onAdClicked")
        override fun onAdImpression() = println("mediation <- onAdImpression")
        override fun onAdEnded() = println("mediation <- onAdEnded")
    }

    @Test
    fun playTheSdkSide() {
        // Vungle: one interstitial's life, as the SDK fires it.
        val glue = VungleInterstitialListener(PrintingListener)
        val ad = BaseAd()
        glue.onAdFailedToLoad(ad, VungleError(VungleError.NO_SERVE, "no ad to serve"))
        glue.onAdLoaded(ad)
        ad.creativeId = "creative-7"
        glue.onAdLoaded(ad)
        glue.onAdStart(ad)
        glue.onAdImpression(ad)
        glue.onAdClicked(ad)
        glue.onAdLeftApplication(ad)
        glue.onAdEnd(ad)
        glue.onAdFailedToPlay(ad, VungleError(304, "ad expired"))

        // ILRD is on for both providers, as a downloaded config would say.
        ConfigManager.setIlrdEnabled("max", true)
        ConfigManager.setIlrdEnabled("levelplay", true)

        // AppLovin MAX: a revenue message on max_revenue_events.
        val context = RuntimeEnvironment.getApplication()
        MaxCommunicatorSubscriber.subscribe(context)
        val revenue = Bundle().apply {
            putString("id", "imp-1")
            putString("max_ad_unit_id", "unit-9")
            putString("ad_format", "INTER")
            putString("network_name", "AppLovin")
            putString("ad_review_creative_id", "review-3")
            putString("revenue", "0.0125")
            putString("precision", "exact")
            putString("revenue_event", "ad_revenue")
            putString("country_code", "ES")
            putString("placement", "after_episode")
        }
        AppLovinCommunicator.getInstance(context)
            .publish(AppLovinCommunicatorMessage(revenue, "max_revenue_events"))
        MaxCommunicatorSubscriber.unsubscribe()

        // LevelPlay: an impression delivered to its impression listeners.
        LevelPlay.init()
        LevelPlayImpressionSubscriber.addListener()
        LevelPlay.reportImpression(
            ImpressionData(
                JSONObject()
                    .put("auctionId", "auction-5")
                    .put("adFormat", "interstitial")
                    .put("adNetwork", "ironSource")
                    .put("revenue", 0.02)
                    .put("precision", "BID")
                    .put("country", "ES")
                    .put("segmentName", "night")
            )
        )
        LevelPlayImpressionSubscriber.removeListener()

        IlrdEventFactory.submitted.forEach { println("ILRD submitted: $it") }
    }
}
