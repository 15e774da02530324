package com.braviria.internal

import com.braviria.ads.AdRequest
import kotlinx.coroutines.coroutineScope

internal class AdRequestCoroutine(
    private val request: AdRequest,
    private val listener: AdRequestListener?,
    private val session: PrefetchManager
) {
    suspend fun run(): Any? {
        // Both jobs must finish, in this order, before the cache fill starts.
        session.adsJob.join()
        session.prefetchJob.join()

        return coroutineScope {
            CacheFillJob(request, listener, session).execute()
        }
    }
}
