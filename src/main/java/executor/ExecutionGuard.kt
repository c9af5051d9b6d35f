package executor

import app.home.MainDeferredTask
import java.util.ArrayDeque
import java.util.concurrent.Executor

/** Runs the tasks given to it one at a time, in order, on [executor]. */
class ExecutionGuard(private val executor: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(command: Runnable) {
        tasks.offer(MainDeferredTask(3, this, command))
        if (active == null) scheduleNext()
    }

    @Synchronized
    fun scheduleNext() {
        active = tasks.poll()
        active?.let { executor.execute(it) }
    }
}
