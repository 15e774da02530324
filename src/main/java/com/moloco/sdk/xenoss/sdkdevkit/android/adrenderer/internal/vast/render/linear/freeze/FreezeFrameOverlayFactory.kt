/*
 * Builds a freeze-frame overlay tied to a linear view model. The path and completion flow are read
 * once, while the freeze position is re-read whenever extraction starts.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.freeze

import android.content.Context
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.LinearViewModel

/** Creates a freeze-frame overlay for the given view model. */
internal fun createFreezeFrameOverlay(
    context: Context,
    viewModel: LinearViewModel,
): FreezeFrameOverlayView {
    return FreezeFrameOverlayView(
        context = context,
        localMediaResourcePath = viewModel.localMediaResourcePath,
        freezePositionProvider = { viewModel.freezePosition },
        isCompleted = viewModel.isCompleted,
    )
}
