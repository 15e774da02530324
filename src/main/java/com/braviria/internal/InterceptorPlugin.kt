/*
 * Wraps the handler in a RequestInterceptor and passes its intercept, with w5.k_2.g.b(), to
 * client.w().l().
 */
package com.braviria.internal

import io.ktor.client.HttpClient
import io.ktor.client.plugins.api.ClientHook

object InterceptorPlugin : ClientHook<suspend (PipelineContextHolder, Any) -> Unit> {
    override fun install(client: HttpClient, handler: suspend (PipelineContextHolder, Any) -> Unit) {
        client.w()
            .l(w5.k_2.g.b(), RequestInterceptor(handler)::intercept)
    }
}
