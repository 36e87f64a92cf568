/*
 * Turns LevelPlay impression callbacks into ILRD events submitted through IlrdEventFactory under
 * the "levelplay" source. addListener records the SDK version and an optional configured category,
 * then registers with LevelPlay directly; if that call throws, it registers through
 * ImpressionListenerRegistry or a hub dispatch, chosen by the hubEnabled setting. removeListener
 * makes the same choice when unregistering. The version and category are volatile shared state
 * that events read later, so addListener has to run before impressions arrive for events to carry
 * the version.
 */
package com.vungle.ads.internal.ilrd.provider

import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import com.vungle.ads.internal.ConfigManager
import com.vungle.ads.internal.ilrd.IlrdEventFactory
import com.vungle.ads.internal.protos.Ilrd
import unnamed.AdapterLog
import unnamed.DelayedRunnable
import unnamed.DispatchCall
import unnamed.DispatchTask
import unnamed.ImpressionData
import unnamed.ImpressionListenerAdapter
import unnamed.ImpressionListenerRegistry
import unnamed.ServiceLocator
import unnamed.TaskRunner

internal object LevelPlayImpressionSubscriber : LevelPlayImpressionDataListener {
    /**
     * Stays empty until addListener runs, and stays empty if getSdkVersion throws.
     */
    @Volatile
    var levelPlayVersion: String = ""

    @Volatile
    var eventCategory: String = "insights"

    override fun onImpressionSuccess(impressionData: ImpressionData) {
        handleImpression(impressionData)
    }

    fun addListener() {
        // Catching Throwable keeps a missing or failing LevelPlay class from crashing addListener;
        // the version is just left empty.
        levelPlayVersion = try {
            LevelPlay.getSdkVersion()
        } catch (e: Throwable) {
            ""
        }

        val category = ConfigManager.getIlrdCategory("levelplay")
        // A null or blank configured category keeps the current value, so "  " leaves "insights"
        // in place.
        if (category != null && category.isNotBlank()) {
            eventCategory = category
        }

        val isAdded = try {
            LevelPlay.addImpressionDataListener(this)
            true
        } catch (e: Throwable) {
            false
        }

        // LevelPlay refused the listener, so register it through the fallback path
        if (!isAdded) {
            // The category is captured once here and handed to the hub dispatch.
            val currentCategory = eventCategory
            AdapterLog.API.d("adding listener: LevelPlayImpressionSubscriber")
            // When the hub is disabled, the subscriber is wrapped in an adapter, added to the
            // registry, and a delayed task is queued; otherwise the hub receives the captured
            // category.
            if (!ServiceLocator.getInstance().settings().hubEnabled.value) {
                ImpressionListenerRegistry.add(ImpressionListenerAdapter(this))
                TaskRunner.getInstance().execute(DelayedRunnable(LevelPlayImpressionSubscriber::class.java, 6))
            } else {
                val hub = ServiceLocator.getInstance().hub.value
                TaskRunner.getInstance().execute(DispatchCall(hub, currentCategory, this, 10))
            }
        }
    }

    fun removeListener() {
        val isRemoved = try {
            LevelPlay.removeImpressionDataListener(this)
            true
        } catch (e: Throwable) {
            false
        }

        // LevelPlay refused the removal, so unregister through the fallback path
        if (!isRemoved) {
            AdapterLog.API.d("removing subscriber listener: LevelPlayImpressionSubscriber")
            // Uses the same flag as addListener, so removal follows the registration path only if
            // the setting has not changed in between.
            if (!ServiceLocator.getInstance().settings().hubEnabled.value) {
                ImpressionListenerRegistry.remove(ImpressionListenerAdapter(this))
            } else {
                val hub = ServiceLocator.getInstance().hub.value
                TaskRunner.getInstance().execute(DispatchTask(1, hub, this))
            }
        }
    }

    private fun handleImpression(impressionData: ImpressionData) {
        // runCatching swallows any failure, so an error in config lookup or event building never
        // propagates back into the LevelPlay callback.
        runCatching {
            // The enable check runs on every impression, so a config change applies to the next
            // one without re-registering.
            if (!ConfigManager.isIlrdEnabled("levelplay")) return@runCatching
            IlrdEventFactory.submit("levelplay") { buildEvent(impressionData) }
        }
    }

    /**
     * Missing string fields become "" and missing revenue or lifetimeRevenue becomes -1.0, so a
     * real zero revenue stays distinct from an absent one. ExtraJsonBuilder gets every raw JSON
     * key, the combined key set, and a mapper over the same json.
     */
    private fun buildEvent(impressionData: ImpressionData): Ilrd.IlrdEvent.Builder {
        val json = impressionData.json
        return IlrdEventFactory.createBuilder("levelplay", levelPlayVersion)
            .setSourceEventId(impressionData.auctionId ?: "")
            .setSourceAdUnitId(impressionData.mediationAdUnitId ?: "")
            .setSourceAdFormat(impressionData.adFormat ?: "")
            .setSourceExtraJson(
                ExtraJsonBuilder.build(
                    json.keys().asSequence().asIterable(),
                    KNOWN_KEYS + EXCLUDED_KEYS,
                    JsonEntryMapper(json),
                ),
            )
            .setNetwork(impressionData.adNetwork ?: "")
            .setNetworkPlacement(impressionData.instanceId ?: "")
            .setNetworkCreativeId(impressionData.creativeId ?: "")
            .setNetworkInstanceName(impressionData.instanceName ?: "")
            .setRevenueUsd(impressionData.revenue ?: -1.0)
            .setRevenuePrecision(impressionData.precision ?: "")
            .setLifetimeRevenue(json.optDouble("lifetimeRevenue", -1.0))
    }

    /**
     * Each of these keys is copied into a dedicated builder setter in buildEvent.
     */
    private val KNOWN_KEYS = setOf(
        "auctionId",
        "mediationAdUnitId",
        "adFormat",
        "adNetwork",
        "instanceId",
        "creativeId",
        "instanceName",
        "revenue",
        "precision",
        "lifetimeRevenue",
    )
    /**
     * Keys that get no setter but are still passed with KNOWN_KEYS to ExtraJsonBuilder.
     */
    private val EXCLUDED_KEYS = setOf("country", "ab", "temp")
}
