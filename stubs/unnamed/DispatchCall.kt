// Stand-in for a shrunk (R8-merged) task class of the LevelPlay/ironSource SDK: subscribes a
// listener to the impression hub under a category. `classId` is R8's merged-class id.
package unnamed

import com.unity3d.mediation.impression.LevelPlayImpressionDataListener

class DispatchCall(
    private val hub: ServiceLocator.Hub,
    private val category: String,
    private val listener: LevelPlayImpressionDataListener,
    @Suppress("unused") private val classId: Int,
) : Runnable {
    override fun run() {
        hub.subscribe(category, listener)
    }
}
