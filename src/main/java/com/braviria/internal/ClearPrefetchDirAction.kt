/*
 * Suspend action that deletes its PrefetchManager's prefetch directory. If the directory does not
 * exist, it logs and returns early without touching the ads job.
 */
package com.braviria.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class ClearPrefetchDirAction(
    private val owner: PrefetchManager,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (!owner.prefetchDir.exists()) {
            AdsLogger.CORE.log { prefetchDirEmptyMessage() }
            return
        }
        // A completed job is replaced, so ad work that starts now waits for this clear.
        if (!owner.adsJob.isActive) {
            owner.adsJob = Job()
        }
        // If deletion fails, the caller of invoke gets an IllegalStateException; the job replaced
        // above is not restored.
        if (!FileUtils.deleteDirectory(owner.prefetchDir)) {
            throw IllegalStateException(
                "Couldn't clear prefetch dir."
            )
        }
    }

    private companion object {
        private fun prefetchDirEmptyMessage() = "Prefetch dir is empty."
    }
}
