// Stand-in for a shrunk class of the LevelPlay/ironSource SDK: its service locator, giving the
// settings (whether the impression hub is on) and the hub itself. Whoever plays the SDK sets
// settings().hubEnabled.
package unnamed

import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import java.util.concurrent.ConcurrentHashMap

class ServiceLocator private constructor() {
    private val settings = Settings()
    val hub: Lazy<Hub> = lazy { Hub() }

    fun settings(): Settings = settings

    class Settings {
        @Volatile
        var hubEnabled: Lazy<Boolean> = lazyOf(false)
    }

    /** Impression listeners by category; an impression published on a category reaches its listeners. */
    class Hub {
        private val listeners = ConcurrentHashMap<LevelPlayImpressionDataListener, String>()

        fun subscribe(category: String, listener: LevelPlayImpressionDataListener) {
            listeners[listener] = category
        }

        fun unsubscribe(listener: LevelPlayImpressionDataListener) {
            listeners.remove(listener)
        }

        fun publish(category: String, impressionData: ImpressionData) {
            listeners.filterValues { it == category }.keys.forEach { it.onImpressionSuccess(impressionData) }
        }
    }

    companion object {
        private val instance = ServiceLocator()

        @JvmStatic
        fun getInstance(): ServiceLocator = instance
    }
}
