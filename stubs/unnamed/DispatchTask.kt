// Stand-in for a shrunk (R8-merged) task class of the LevelPlay/ironSource SDK: unsubscribes a
// listener from the impression hub. `classId` is R8's merged-class id.
package unnamed

import com.unity3d.mediation.impression.LevelPlayImpressionDataListener

class DispatchTask(
    @Suppress("unused") private val classId: Int,
    private val hub: ServiceLocator.Hub,
    private val listener: LevelPlayImpressionDataListener,
) : Runnable {
    override fun run() {
        hub.unsubscribe(listener)
    }
}
