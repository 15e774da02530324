/*
 * Installs a Ktor client plugin that adds a new "AfterState" pipeline phase next to an existing
 * phase. The handler runs in that phase with PipelineContextHolder2 wrapped around the pipeline
 * context.
 */
package com.braviria.internal

import io.ktor.client.HttpClient
import io.ktor.util.pipeline.PipelinePhase

internal object AfterStatePlugin :
  io.ktor.client.plugins.api.a_2<RequestHandler> {

  override fun install(
    client: HttpClient,
    handler: RequestHandler
  ) {
    val afterState = PipelinePhase("AfterState")

    client.p().j(io.ktor.client.statement.b_2.g.c(), afterState)
    client.p().l(afterState) {
      handler(PipelineContextHolder2(this), c())
    }
  }
}

/**
 * Handlers run as suspending extensions of the wrapped context and also take a value of the same
 * type.
 */
internal typealias RequestHandler =
  suspend PipelineContextHolder2<io.ktor.client.statement.c_2>.(io.ktor.client.statement.c_2) -> Unit
