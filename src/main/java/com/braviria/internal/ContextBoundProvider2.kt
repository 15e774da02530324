/*
 * Builds a new MessageQueue from the provided Context on every get call and wraps it with
 * r4.e_2.d.
 */
package com.braviria.internal

import android.content.Context

internal class ContextBoundProvider2(
  module: SdkModule,
  private val contextProvider: r4.c_2<Context>,
) : r4.c_2<MessageQueue> {

  override fun get() = r4.e_2.d(MessageQueue(contextProvider.get()))
}
