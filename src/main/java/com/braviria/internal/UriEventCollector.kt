/*
 * A flow collector that wraps each emitted Uri in a UriNativeEvent and posts it to the task.
 */
package com.braviria.internal

import android.net.Uri
import kotlinx.coroutines.flow.FlowCollector

internal class UriEventCollector(private val viewModel: AdAssetTask) : FlowCollector<Uri> {

  override suspend fun emit(value: Uri) {
    viewModel.postEvent(UriNativeEvent(value))
  }
}
