package com.braviria.internal

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

internal class AdsCenterScope(
    val repository: PrefetchManager,
) : CoroutineScope {
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings or this scope.
     */
    override val coroutineContext: CoroutineContext =
        SupervisorJob() + CoroutineName("AdsCenter") + CoroutineDispatchers.dispatcher.value
}
