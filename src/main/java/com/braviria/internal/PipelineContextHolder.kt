package com.braviria.internal

import io.ktor.util.pipeline.c_2

/**
 * Wraps a c_2 pipeline context passed to RequestInterceptor handlers.
 */
class PipelineContextHolder(val context: c_2)
