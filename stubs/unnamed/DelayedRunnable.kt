// Stand-in for a shrunk (R8-merged) task class of the LevelPlay/ironSource SDK, run after a
// listener joins the older registry. What the SDK's task does is not visible from the caller; this
// one logs which class registered. `classId` is R8's merged-class id.
package unnamed

class DelayedRunnable(
    private val owner: Class<*>,
    @Suppress("unused") private val classId: Int,
) : Runnable {
    override fun run() {
        AdapterLog.API.d("impression listener registered: ${owner.simpleName}")
    }
}
