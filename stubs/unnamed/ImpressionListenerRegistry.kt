// Stand-in for a shrunk class of the LevelPlay/ironSource SDK: its older registry of impression
// listeners, which delivers each impression to every registered adapter.
package unnamed

import java.util.concurrent.CopyOnWriteArrayList

object ImpressionListenerRegistry {
    private val adapters = CopyOnWriteArrayList<ImpressionListenerAdapter>()

    fun add(adapter: ImpressionListenerAdapter) {
        adapters.addIfAbsent(adapter)
    }

    fun remove(adapter: ImpressionListenerAdapter) {
        adapters.remove(adapter)
    }

    fun deliver(impressionData: ImpressionData) {
        adapters.forEach { it.onImpressionSuccess(impressionData) }
    }
}
