/*
 * Wraps one pipeline context value so it can be passed around.
 */
package com.braviria.internal

import io.ktor.util.pipeline.c_2

internal class PipelineContextHolder2(
    val context: c_2,
)
