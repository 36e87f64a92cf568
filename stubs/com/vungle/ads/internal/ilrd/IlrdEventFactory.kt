// Stand-in for the Vungle SDK's ILRD event factory (com.vungle.ads.internal.ilrd.IlrdEventFactory).
// Instead of sending, it keeps every submitted event in [submitted], in order.
package com.vungle.ads.internal.ilrd

import com.vungle.ads.internal.protos.Ilrd
import java.util.Collections

object IlrdEventFactory {
    /** The events submitted so far, oldest first. */
    val submitted: MutableList<Ilrd.IlrdEvent> = Collections.synchronizedList(ArrayList())

    /** A builder already stamped with the mediation [source] and its SDK version. */
    fun createBuilder(source: String, sdkVersion: String): Ilrd.IlrdEvent.Builder =
        Ilrd.IlrdEvent.newBuilder().setSource(source).setSourceSdkVersion(sdkVersion)

    /** Builds the event of [source] from [builder] and keeps it. */
    fun submit(source: String, builder: () -> Ilrd.IlrdEvent.Builder) {
        submitted += builder().build()
    }
}
