/*
 * Runs one ad request after waiting for the session's ads and prefetch jobs, then returns the
 * cache fill job's result.
 */
package com.braviria.internal

import com.braviria.ads.AdRequest

internal class AdRequestCoroutine(
    private val request: AdRequest,
    private val listener: AdRequestListener?,
    private val session: PrefetchManager
) {
    suspend fun run(): AdInfo {
        session.adsJob.join()
        session.prefetchJob.join()

        return CacheFillJob(request, listener, session).execute()
    }
}
