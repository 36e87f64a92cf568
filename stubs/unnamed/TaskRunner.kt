// Stand-in for a shrunk class of the LevelPlay/ironSource SDK: its task runner. This one runs each
// task at once on the calling thread, in order.
package unnamed

class TaskRunner private constructor() {
    fun execute(task: Runnable) {
        task.run()
    }

    companion object {
        private val instance = TaskRunner()

        @JvmStatic
        fun getInstance(): TaskRunner = instance
    }
}
