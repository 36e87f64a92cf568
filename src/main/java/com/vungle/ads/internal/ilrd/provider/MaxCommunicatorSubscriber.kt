/*
 * Listens on the AppLovin communicator topic "max_revenue_events" and turns each message bundle
 * into an ILRD event under the "max" source. subscribe takes the communicator id from config,
 * obtains a communicator, subscribes, and keeps that instance so unsubscribe can detach from the
 * same one. Incoming messages are dropped when ILRD for "max" is disabled or the bundle is null.
 */
package com.vungle.ads.internal.ilrd.provider

import android.content.Context
import android.os.Bundle
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.applovin.communicator.AppLovinCommunicatorSubscriber
import com.applovin.sdk.AppLovinSdk
import com.vungle.ads.internal.ConfigManager
import com.vungle.ads.internal.ilrd.IlrdEventFactory
import com.vungle.ads.internal.protos.Ilrd

internal object MaxCommunicatorSubscriber : AppLovinCommunicatorSubscriber {
    @Volatile
    private var currentCommunicatorId: String = "insights"

    /**
     * Null before subscribe and after unsubscribe, which makes a second unsubscribe a no-op.
     */
    @Volatile
    private var appLovinCommunicator: AppLovinCommunicator? = null

    /**
     * Read once when the object is initialised and reused for every event.
     */
    private val sdkVersion = AppLovinSdk.VERSION

    override fun getCommunicatorId(): String = currentCommunicatorId

    override fun onMessageReceived(message: AppLovinCommunicatorMessage) {
        // Any exception is swallowed so a bad message cannot throw back into the communicator.
        runCatching {
            if (!ConfigManager.isIlrdEnabled("max")) return@runCatching
            if (message.messageData == null) return@runCatching
            IlrdEventFactory.submit("max") { buildEvent(message.messageData) }
        }
    }

    fun subscribe(context: Context) {
        val category = ConfigManager.getIlrdCategory("max")
        if (category != null && category.isNotBlank()) {
            currentCommunicatorId = category
        }

        // If the no-argument getInstance throws, the context-based overload is tried with the
        // application context. A failure there is not caught and reaches the caller.
        val communicator = try {
            AppLovinCommunicator.getInstance()
        } catch (e: Throwable) {
            AppLovinCommunicator.getInstance(context.applicationContext)
        }
        // Calling subscribe again overwrites the stored communicator with the latest one.
        communicator.subscribe(this, "max_revenue_events")
        appLovinCommunicator = communicator
    }

    fun unsubscribe() {
        appLovinCommunicator?.unsubscribe(this, "max_revenue_events")
        appLovinCommunicator = null
    }

    /**
     * Each value is read untyped and converted with toString, so absent keys become "".
     */
    private fun buildEvent(bundle: Bundle): Ilrd.IlrdEvent.Builder {
        return IlrdEventFactory.createBuilder("max", sdkVersion)
            .setSourceEventId(
                bundle.getValue("id")?.toString().orEmpty(),
            )
            .setSourceAdUnitId(
                bundle.getValue("max_ad_unit_id")?.toString().orEmpty(),
            )
            .setSourceAdFormat(
                bundle.getValue("ad_format")?.toString().orEmpty(),
            )
            .setSourceExtraJson(
                ExtraJsonBuilder.build(
                    bundle.keySet(),
                    KNOWN_KEYS + EXCLUDED_KEYS,
                ) { key -> bundle.getValue(key) },
            )
            .setNetwork(
                bundle.getValue("network_name")?.toString().orEmpty(),
            )
            .setNetworkPlacement(
                bundle.getValue("third_party_ad_placement_id")?.toString().orEmpty(),
            )
            .setNetworkCreativeId(
                bundle.getValue("creative_id")?.toString()
                    .orEmpty()
                    .ifEmpty {
                        // If creative_id is absent or empty, ad_review_creative_id is used
                        // instead; when both are missing the result is "".
                        bundle.getValue("ad_review_creative_id")?.toString().orEmpty()
                    },
            )
            .setRevenueUsd(bundle.getValue("revenue").toDoubleOrNegativeOne())
            .setRevenuePrecision(
                bundle.getValue("precision")?.toString().orEmpty(),
            )
            .setRevenueEvent(
                bundle.getValue("revenue_event")?.toString().orEmpty(),
            )
    }

    /**
     * Wraps the deprecated Bundle.get so the suppression stays in one place.
     */
    @Suppress("DEPRECATION")
    private fun Bundle.getValue(key: String): Any? = get(key)

    /**
     * A Number 0.012 gives 0.012, the string "0.5" gives 0.5, and both "n/a" and null give -1.0.
     */
    private fun Any?.toDoubleOrNegativeOne(): Double = when (this) {
        null -> -1.0
        is Number -> toDouble()
        else -> toString().toDoubleOrNull() ?: -1.0
    }

    /**
     * Each key here feeds a dedicated builder setter in buildEvent.
     */
    private val KNOWN_KEYS = setOf(
        "id",
        "network_name",
        "max_ad_unit_id",
        "third_party_ad_placement_id",
        "ad_format",
        "creative_id",
        "ad_review_creative_id",
        "revenue",
        "precision",
        "revenue_event",
    )
    /**
     * Keys that get no setter but are still passed with KNOWN_KEYS to ExtraJsonBuilder.
     */
    private val EXCLUDED_KEYS = setOf(
        "ad_view",
        "video_view",
        "country_code",
        "network_placement",
    )
}
