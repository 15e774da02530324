package app.tasks

import java.util.concurrent.Executor

/**
 * Runs a task's completion listener on the thread that completes the task.
 */
internal object CompletionExecutor {
    val INSTANCE: Executor = Executor { it.run() }
}
