/*
 * Checks the ad glue from the SDK side. Vungle interstitial callbacks must reach a mediation
 * listener that records them in got. MAX revenue messages and LevelPlay impressions must each
 * become one Ilrd event in IlrdEventFactory.submitted. Each subscription test subscribes,
 * publishes, unsubscribes and then publishes once more, so an extra event would show the
 * unsubscribe did not take. resetSdks puts process-wide state back before every test: the
 * submitted list, the ILRD switches and categories, the communicator singleton, LevelPlay's
 * initialised flag and the hub setting.
 */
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
import com.vungle.ads.internal.protos.Ilrd
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.AdapterErrorType
import unnamed.ImpressionData
import unnamed.ImpressionListenerRegistry
import unnamed.InterstitialListener
import unnamed.ServiceLocator
import unnamed.ShowListener

@RunWith(RobolectricTestRunner::class)
class AdGlueTest {
    /**
     * Each mediation callback appends one string, so the assertions check both the order and the
     * arguments of what was forwarded.
     */
    private val got = mutableListOf<String>()
    private val mediation = object : InterstitialListener, ShowListener {
        override fun onAdLoadSuccess() { got += "loaded" }
        override fun onAdLoadSuccessWithExtraData(extraData: Map<String, Any>) { got += "loaded $extraData" }
        override fun onAdLoadFailed(errorType: AdapterErrorType, errorCode: Int, errorMessage: String) {
            got += "loadFailed $errorType $errorCode $errorMessage"
        }
        override fun onAdShowFailed(errorCode: Int, errorMessage: String) { got += "showFailed $errorCode $errorMessage" }
        override fun onAdClicked() { got += "clicked" }
        override fun onAdImpression() { got += "impression" }
        override fun onAdEnded() { got += "ended" }
    }
    /**
     * A getter, so each read sees the shared submitted list itself; that list outlives a test,
     * which is why resetSdks clears it.
     */
    private val events get() = IlrdEventFactory.submitted

    // The SDK stand-ins are process singletons: put back what AdGlueExample or another test left.
    @Before
    fun resetSdks() {
        events.clear()
        // Both providers start with ILRD on and no category; a test that needs a category or ILRD
        // off sets it itself.
        for (p in listOf("max", "levelplay")) {
            ConfigManager.setIlrdEnabled(p, true)
            ConfigManager.setIlrdCategory(p, null)
        }
        // Writes private static fields by reflection: the communicator singleton is dropped, and
        // LevelPlay counts as not initialised until a test calls LevelPlay.init.
        setStatic(AppLovinCommunicator::class.java, "instance", null)
        setStatic(LevelPlay::class.java, "isInitialized", false)
        ServiceLocator.getInstance().settings().hubEnabled = lazyOf(false)
    }

    /**
     * The receiver passed to set is null because the fields are static; getDeclaredField throws
     * NoSuchFieldException for a name not declared on that exact class.
     */
    private fun setStatic(type: Class<*>, field: String, value: Any?) =
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, value)

    @Test
    fun vungleEventsReachTheMediationListener() {
        val glue = VungleInterstitialListener(mediation)
        val ad = BaseAd()
        // Loading with no creative id gives plain loaded, and the same ad with one set gives the
        // extra-data call. NO_SERVE arrives as NO_FILL with code 10001, while a play failure keeps
        // Vungle's own code 304.
        glue.onAdLoaded(ad)
        ad.creativeId = "c-7"
        glue.onAdLoaded(ad)
        glue.onAdFailedToLoad(ad, VungleError(VungleError.NO_SERVE, "none"))
        glue.onAdImpression(ad)
        glue.onAdClicked(ad)
        glue.onAdEnd(ad)
        glue.onAdFailedToPlay(ad, VungleError(304, "expired"))
        assertEquals(
            listOf("loaded", "loaded {creativeId=c-7}", "loadFailed NO_FILL 10001 none", "impression",
                "clicked", "ended", "showFailed 304 expired"), got)
    }

    @Test
    fun vungleEmptyCreativeIdLoadsPlainAndStartOrLeavingForwardNothing() {
        // An empty creative id counts as none, and onAdStart and onAdLeftApplication forward
        // nothing, so only one entry is recorded.
        val glue = VungleInterstitialListener(mediation)
        val ad = BaseAd().apply { creativeId = "" }
        glue.onAdLoaded(ad)
        glue.onAdStart(ad)
        glue.onAdLeftApplication(ad)
        assertEquals(listOf("loaded"), got)
    }

    private fun publish(data: Bundle?) = AppLovinCommunicator.getInstance(RuntimeEnvironment.getApplication())
        .publish(AppLovinCommunicatorMessage(data, "max_revenue_events"))

    /**
     * Stores every pair with putString, null values included, so the key is present with no value.
     */
    private fun revenue(vararg pairs: Pair<String, String?>) =
        Bundle().apply { pairs.forEach { putString(it.first, it.second) } }

    @Test
    fun maxRevenueMessageBecomesOneIlrdEvent() {
        MaxCommunicatorSubscriber.subscribe(RuntimeEnvironment.getApplication())
        // In the expected event the fields come from the bundle, revenue is parsed from the string
        // 0.0125 and the lifetime revenue is 0.0. Only placement, the one key not mapped, goes
        // into the extra JSON.
        publish(revenue("id" to "imp-1", "max_ad_unit_id" to "u-9", "ad_format" to "INTER", "network_name" to "AppLovin",
            "third_party_ad_placement_id" to "p-2", "ad_review_creative_id" to "r-3", "revenue" to "0.0125",
            "precision" to "exact", "revenue_event" to "ad_revenue", "country_code" to "ES", "placement" to "after"))
        MaxCommunicatorSubscriber.unsubscribe()
        publish(revenue("id" to "imp-2"))
        assertEquals(
            listOf(Ilrd.IlrdEvent("max", "13.1.0", "imp-1", "u-9", "INTER", """{"placement":"after"}""", "AppLovin",
                "p-2", "r-3", "", 0.0125, "exact", "ad_revenue", 0.0)), events)
    }

    @Test
    fun maxRulesCreativeIdRevenueEmptyMessagesIlrdOffAndCategory() {
        // The max category becomes the communicator id that the subscriber reports.
        ConfigManager.setIlrdCategory("max", "revenue")
        MaxCommunicatorSubscriber.subscribe(RuntimeEnvironment.getApplication())
        assertEquals("revenue", MaxCommunicatorSubscriber.getCommunicatorId())
        // creative_id wins over ad_review_creative_id, revenue abc gives -1.0, and the null note
        // stays as JSON null in the extra JSON.
        publish(revenue("creative_id" to "c-1", "ad_review_creative_id" to "r-1", "revenue" to "abc", "note" to null))
        // An empty creative_id falls back to ad_review_creative_id, and a missing revenue gives
        // -1.0.
        publish(revenue("creative_id" to "", "ad_review_creative_id" to "r-2"))
        // A revenue stored with putDouble is read as 0.5; with no creative keys the id is empty.
        publish(Bundle().apply { putDouble("revenue", 0.5) })
        // Neither the null bundle nor the message sent with ILRD off yields an event, so five
        // publishes end in three events.
        publish(null)
        ConfigManager.setIlrdEnabled("max", false)
        publish(revenue("id" to "off"))
        MaxCommunicatorSubscriber.unsubscribe()
        assertEquals(listOf("c-1", "r-2", ""), events.map { it.networkCreativeId })
        assertEquals(listOf(-1.0, -1.0, 0.5), events.map { it.revenueUsd })
        assertEquals("""{"note":null}""", events[0].sourceExtraJson)
    }

    private fun impression(vararg pairs: Pair<String, Any>) =
        ImpressionData(JSONObject().apply { pairs.forEach { put(it.first, it.second) } })

    @Test
    fun levelPlayImpressionBecomesOneIlrdEvent() {
        // After LevelPlay.init, reportImpression delivers to the added listener. The event keeps
        // every known field, with only segmentName in the extra JSON, and a-6 after removal adds
        // nothing.
        LevelPlay.init()
        LevelPlayImpressionSubscriber.addListener()
        LevelPlay.reportImpression(impression("auctionId" to "a-5", "mediationAdUnitId" to "u-1",
            "adFormat" to "interstitial", "adNetwork" to "ironSource", "instanceId" to "i-2", "creativeId" to "c-3",
            "instanceName" to "bidding", "revenue" to 0.02, "precision" to "BID", "lifetimeRevenue" to 1.5,
            "country" to "ES", "segmentName" to "night"))
        LevelPlayImpressionSubscriber.removeListener()
        LevelPlay.reportImpression(impression("auctionId" to "a-6"))
        assertEquals(
            listOf(Ilrd.IlrdEvent("levelplay", "9.0.0", "a-5", "u-1", "interstitial", """{"segmentName":"night"}""",
                "ironSource", "i-2", "c-3", "bidding", 0.02, "BID", "", 1.5)), events)
    }

    @Test
    fun levelPlayRefusingTheListenerTakesTheRegistryPath() {
        // resetSdks left LevelPlay not initialised. An impression delivered through
        // ImpressionListenerRegistry reaches the subscriber only while it is added.
        LevelPlayImpressionSubscriber.addListener()
        ImpressionListenerRegistry.deliver(impression("auctionId" to "a-1"))
        LevelPlayImpressionSubscriber.removeListener()
        ImpressionListenerRegistry.deliver(impression("auctionId" to "a-2"))
        assertEquals(listOf("a-1"), events.map { it.sourceEventId })
    }

    @Test
    fun levelPlayRulesHubPathMissingValuesAndIlrdOff() {
        // With the hub on and the levelplay category rev, impressions published on the hub under
        // rev reach the subscriber.
        ServiceLocator.getInstance().settings().hubEnabled = lazyOf(true)
        ConfigManager.setIlrdCategory("levelplay", "rev")
        val hub = ServiceLocator.getInstance().hub.value
        LevelPlayImpressionSubscriber.addListener()
        // With no known keys, the event has empty strings, -1.0 for both revenues and an extra
        // JSON of {}.
        hub.publish("rev", impression("ab" to "x"))
        ConfigManager.setIlrdEnabled("levelplay", false)
        // Nothing is submitted with ILRD off, nor after removeListener even with ILRD back on;
        // single fails unless exactly one event exists.
        hub.publish("rev", impression("auctionId" to "off"))
        LevelPlayImpressionSubscriber.removeListener()
        ConfigManager.setIlrdEnabled("levelplay", true)
        hub.publish("rev", impression("auctionId" to "gone"))
        val e = events.single()
        assertEquals(listOf("", "", -1.0, -1.0, "{}"),
            listOf(e.sourceEventId, e.network, e.revenueUsd, e.lifetimeRevenue, e.sourceExtraJson))
    }
}
