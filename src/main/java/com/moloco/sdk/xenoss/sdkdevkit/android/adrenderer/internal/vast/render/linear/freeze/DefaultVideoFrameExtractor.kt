/*
 * Pulls one still frame out of a local video file off the calling thread. The suspend call
 * switches to the injected dispatcher and points a MediaMetadataRetriever at the path. It then
 * asks for the frame nearest the requested millisecond. Any exception is logged and turned into a
 * null result, and the retriever is released on every path.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.freeze

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.scheduling.Scheduler
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

internal class DefaultVideoFrameExtractor(
    private val ioDispatcher: CoroutineContext = Scheduler.instance.io,
) : VideoFrameExtractor {

    override suspend fun extractFrame(path: String, timeMs: Long): Bitmap? =
        withContext(ioDispatcher) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(path)
                // From API 27 the exact closest frame is requested; older devices get the nearest
                // sync frame instead.
                val option = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    MediaMetadataRetriever.OPTION_CLOSEST
                } else {
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                }
                // getFrameAtTime expects microseconds, so 1500 ms becomes 1,500,000.
                retriever.getFrameAtTime(timeMs * 1000L, option)
            } catch (e: Exception) {
                MolocoLogger.warn(VIDEO_FREEZE_TAG, "Failed to extract freeze frame at ${timeMs}ms", e)
                null
            } finally {
                runCatching { retriever.release() }
            }
        }

    private companion object {
        private const val VIDEO_FREEZE_TAG: String = "VideoFrameExtractor"
    }
}
