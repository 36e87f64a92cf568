// Stand-in for the Vungle SDK's ILRD protocol message (com.vungle.ads.internal.protos.Ilrd):
// a plain value class with a builder in place of the generated protobuf code.
package com.vungle.ads.internal.protos

class Ilrd private constructor() {

    /** One impression-level revenue event; unset strings are "" and unset numbers 0, as in protobuf. */
    data class IlrdEvent(
        val source: String,
        val sourceSdkVersion: String,
        val sourceEventId: String,
        val sourceAdUnitId: String,
        val sourceAdFormat: String,
        val sourceExtraJson: String,
        val network: String,
        val networkPlacement: String,
        val networkCreativeId: String,
        val networkInstanceName: String,
        val revenueUsd: Double,
        val revenuePrecision: String,
        val revenueEvent: String,
        val lifetimeRevenue: Double,
    ) {
        /**
         * This builder offers only a setter per field and build, unlike a protobuf-generated
         * builder, which also has a getter and a clear method for each field, and merge methods.
         */
        class Builder {
            private var source = ""
            private var sourceSdkVersion = ""
            private var sourceEventId = ""
            private var sourceAdUnitId = ""
            private var sourceAdFormat = ""
            private var sourceExtraJson = ""
            private var network = ""
            private var networkPlacement = ""
            private var networkCreativeId = ""
            private var networkInstanceName = ""
            private var revenueUsd = 0.0
            private var revenuePrecision = ""
            private var revenueEvent = ""
            private var lifetimeRevenue = 0.0

            fun setSource(value: String) = apply { source = value }
            fun setSourceSdkVersion(value: String) = apply { sourceSdkVersion = value }
            fun setSourceEventId(value: String) = apply { sourceEventId = value }
            fun setSourceAdUnitId(value: String) = apply { sourceAdUnitId = value }
            fun setSourceAdFormat(value: String) = apply { sourceAdFormat = value }
            fun setSourceExtraJson(value: String) = apply { sourceExtraJson = value }
            fun setNetwork(value: String) = apply { network = value }
            fun setNetworkPlacement(value: String) = apply { networkPlacement = value }
            fun setNetworkCreativeId(value: String) = apply { networkCreativeId = value }
            fun setNetworkInstanceName(value: String) = apply { networkInstanceName = value }
            fun setRevenueUsd(value: Double) = apply { revenueUsd = value }
            fun setRevenuePrecision(value: String) = apply { revenuePrecision = value }
            fun setRevenueEvent(value: String) = apply { revenueEvent = value }
            fun setLifetimeRevenue(value: Double) = apply { lifetimeRevenue = value }

            fun build() = IlrdEvent(
                source, sourceSdkVersion, sourceEventId, sourceAdUnitId, sourceAdFormat, sourceExtraJson,
                network, networkPlacement, networkCreativeId, networkInstanceName,
                revenueUsd, revenuePrecision, revenueEvent, lifetimeRevenue,
            )
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }
}
