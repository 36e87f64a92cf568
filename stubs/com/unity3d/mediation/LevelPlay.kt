// Stand-in for the LevelPlay mediation SDK's entry point (com.unity3d.mediation.LevelPlay): its
// version and its impression listeners. Until init() it refuses listeners (throws), as an SDK
// that cannot take them; whoever plays the SDK calls init() and reportImpression().
package com.unity3d.mediation

import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import unnamed.ImpressionData
import java.util.concurrent.CopyOnWriteArrayList

object LevelPlay {
    private const val SDK_VERSION = "9.0.0"
    private val impressionListeners = CopyOnWriteArrayList<LevelPlayImpressionDataListener>()

    @Volatile
    var isInitialized = false
        private set

    @JvmStatic
    fun init() {
        isInitialized = true
    }

    @JvmStatic
    fun getSdkVersion(): String = SDK_VERSION

    @JvmStatic
    fun addImpressionDataListener(listener: LevelPlayImpressionDataListener) {
        check(isInitialized) { "LevelPlay is not initialized" }
        impressionListeners.addIfAbsent(listener)
    }

    @JvmStatic
    fun removeImpressionDataListener(listener: LevelPlayImpressionDataListener) {
        check(isInitialized) { "LevelPlay is not initialized" }
        impressionListeners.remove(listener)
    }

    /** Delivers an impression to every listener, as the SDK does after an ad is shown. */
    @JvmStatic
    fun reportImpression(impressionData: ImpressionData) {
        impressionListeners.forEach { it.onImpressionSuccess(impressionData) }
    }
}
