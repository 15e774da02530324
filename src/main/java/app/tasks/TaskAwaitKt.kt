package app.tasks

import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Awaits the completion of the [Task] without blocking a thread.
 * Returns the task's result, throws the task's exception if it failed,
 * or throws a [CancellationException] if the task was cancelled.
 */
suspend fun <T> Task<T>.await(): T? = awaitInternal(null)

private suspend fun <T> Task<T>.awaitInternal(cancellationTokenSource: CancellationTokenSource?): T? {
    // Fast path: an already finished task is answered at once without adding a listener.
    if (isComplete) {
        val e = exception
        return if (e == null) {
            // A cancelled task has no exception, so isCanceled must be checked before reading
            // result.
            if (isCanceled) {
                throw CancellationException("Task $this was cancelled normally.")
            } else {
                result
            }
        } else {
            throw e
        }
    }

    return suspendCancellableCoroutine { cont ->
        addOnCompleteListener(CompletionExecutor.INSTANCE, { task ->
            val exception = task.exception
            if (exception != null) {
                cont.resumeWithException(exception)
            } else {
                if (task.isCanceled) {
                    // Cancelling the continuation makes the caller see a CancellationException,
                    // the same as on the fast path.
                    cont.cancel()
                } else {
                    cont.resume(task.result)
                }
            }
        })

        // Cancel the token source if the coroutine is cancelled
        if (cancellationTokenSource != null) {
            // await always passes null, so this hook is only set when a source is given.
            cont.invokeOnCancellation {
                cancellationTokenSource.cancel()
            }
        }
    }
}
