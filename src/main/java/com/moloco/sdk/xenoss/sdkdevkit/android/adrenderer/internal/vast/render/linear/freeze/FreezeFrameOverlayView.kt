/*
 * Shows a still video frame once playback is reported complete. While the view is attached to a
 * window, a coroutine scope collects the completion flow: true shows the frame, false hides it.
 * The first show extracts the frame at the current freeze position asynchronously and caches it,
 * and later shows reuse that cached bitmap. Detaching cancels the scope, so extraction and
 * collection run only while attached.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.freeze

import android.content.Context
import android.graphics.Bitmap
import android.view.MotionEvent
import android.widget.ImageView
import com.moloco.sdk.internal.MolocoLogger
import com.moloco.sdk.internal.scheduling.Scheduler
import com.safedk.android.analytics.brandsafety.DetectTouchUtils
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

internal class FreezeFrameOverlayView(
    context: Context,
    private val localMediaResourcePath: String,
    private val freezePositionProvider: () -> Long,
    private val isCompleted: StateFlow<Boolean>,
    private val frameExtractor: VideoFrameExtractor = DefaultVideoFrameExtractor(),
    private val dispatcher: CoroutineContext = Scheduler.instance.main,
) : ImageView(context) {

    /**
     * The view is decorative only: it takes no clicks, focus or accessibility, and it stays hidden
     * until completion is reported.
     */
    init {
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        scaleType = ScaleType.FIT_CENTER
        visibility = INVISIBLE
    }

    private var scope: CoroutineScope? = null

    private var extracting: Boolean = false

    internal var capturedFrame: Bitmap? = null
        private set

    private fun hide() {
        visibility = INVISIBLE
    }

    private fun showFreezeFrame() {
        val cached = capturedFrame
        if (cached != null) {
            setImageBitmap(cached)
            visibility = VISIBLE
            return
        }
        // If an extraction is pending or the view is detached (no scope), nothing happens. The
        // flag stops repeated true emissions from starting parallel extractions.
        if (extracting) return
        val s = scope ?: return
        extracting = true
        s.launch {
            val frame = frameExtractor.extractFrame(localMediaResourcePath, freezePositionProvider())
            extracting = false
            if (frame == null) {
                MolocoLogger.info(FREEZE_TAG, "[freeze] no frame extracted — overlay stays hidden")
                return@launch
            }
            // Completion may have been reset while extracting. The frame is then dropped uncached,
            // so a later completion extracts again at the new position.
            if (!isCompleted.value) return@launch
            capturedFrame = frame
            setImageBitmap(frame)
            visibility = VISIBLE
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A fresh scope is created on each attach because the previous one was cancelled on
        // detach.
        val s = CoroutineScope(SupervisorJob() + dispatcher)
        scope = s
        s.launch {
            isCompleted.collect { if (it) showFreezeFrame() else hide() }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        scope?.cancel()
        scope = null
        // Cancelling can stop an extraction before it clears the flag, which would otherwise block
        // every extraction after reattach.
        extracting = false
    }

    override fun dispatchTouchEvent(me: MotionEvent): Boolean {
        DetectTouchUtils.viewOnTouch("com.moloco", this, me)
        return super.dispatchTouchEvent(me)
    }

    private companion object {
        private const val FREEZE_TAG: String = "FreezeFrameOverlay"
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (1 == 0) {
            setMeasuredDimension(0, 0)
            return
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
