package com.braviria.internal

import android.content.pm.ActivityInfo
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlinx.coroutines.flow.FlowCollector

/**
 * Applies each AdEvent to the fragment's video views. Event types not matched here fall to the
 * else branch and are ignored.
 */
internal class VideoCommandCollector(private val fragment: AdsFragment): FlowCollector<AdEvent> {

    override suspend fun emit(value: AdEvent) {
        with(fragment) {
            when (value) {
                is ShowVideoEvent -> {
                    (getVideoViewGroup() ?: videoView).apply {
                        // Visibility is written only when it differs, so repeated show events
                        // leave the view alone.
                        if (visibility != View.VISIBLE) {
                            visibility = View.VISIBLE
                        }
                    }
                }
                is HideVideoEvent -> {
                    (getVideoViewGroup() ?: videoView).apply {
                        if (visibility != View.INVISIBLE) {
                            visibility = View.INVISIBLE
                        }
                    }
                }
                is PlayEvent -> playVideo()
                is ResumeVideoEvent -> resumeVideo()
                is PauseVideoEvent -> pauseVideo()
                is BackgroundColorEvent -> {
                    val color = value.color
                    (rootLayout as FrameLayout).setBackgroundColor(color)
                    // The colour is also kept on the view model, and a NATIVE-sourced copy is
                    // posted back.
                    viewModel.backgroundColor = color
                    viewModel.postEvent(BackgroundColorEvent(AdSourceType.NATIVE, color))
                }
                is OrientationEvent -> {
                    // If the fragment has no activity, the orientation request is skipped.
                    activity?.requestedOrientation = when (value.orientation) {
                        Orientation.AUTO -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                        Orientation.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                        Orientation.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    }
                }
                is WebSource -> muteVideo()
                is SourceEvent -> unmuteVideo()
                is VolumeEvent -> changeVolume(value.newVolume)
                is LoopEvent -> setLooping(value.enabled)
                is SizeEvent -> {
                    val width: Int? = value.width
                    val height: Int? = value.height
                    val layoutParams = videoView.layoutParams as ViewGroup.LayoutParams
                    if (width != null) {
                        // Scales the other side to keep the aspect ratio. For example, a 200x100
                        // view given width 400 gets scale 2.0 and height 200. If both sides are
                        // given, the height pass runs last and sets the width.
                        val scale = width / videoView.width.toFloat()
                        layoutParams.width = width
                        layoutParams.height = (videoView.height * scale).toInt()
                    }
                    if (height != null) {
                        val scale = height / videoView.height.toFloat()
                        layoutParams.height = height
                        layoutParams.width = (videoView.width * scale).toInt()
                    }
                    videoView.layoutParams = layoutParams
                }
                is MarginEvent -> {
                    val marginTop: Int? = value.top
                    val marginStart: Int? = value.left
                    val layoutParams = videoView.layoutParams
                    // Margins apply only when the view sits in a FrameLayout. Otherwise the event
                    // is ignored.
                    if (layoutParams is FrameLayout.LayoutParams) {
                        // Gravity is pinned to the top-left so the margins measure from that
                        // corner.
                        layoutParams.gravity = Gravity.TOP or Gravity.LEFT
                        // MATCH_PARENT and WRAP_CONTENT are negative. They are replaced by the
                        // current size so the margins move the view without resizing it.
                        if (layoutParams.width < 0 || layoutParams.height < 0) {
                            layoutParams.width = videoView.width
                            layoutParams.height = videoView.height
                        }
                        // A null margin leaves that side unchanged.
                        if (marginTop != null) {
                            layoutParams.topMargin = marginTop
                            viewModel.top = marginTop
                        }
                        if (marginStart != null) {
                            layoutParams.leftMargin = marginStart
                            viewModel.left = marginStart
                        }
                        videoView.requestLayout()
                    }
                }
                is OpenUriEvent -> viewModel.openUri(false, value.uri)
                is ClickThroughEvent -> sendClick()
                is ErrorEvent -> finishWithError(value.error)
                is RewardGrantedEvent -> sendClose()
                is AdShowSuccessEvent -> sendImpression()
                is JsErrorWithCause -> finishWithError(value.error)
                is AdStartedEvent -> sendStarted()
                is AdEndedEvent -> sendEnded()
                is JsEvent -> isStarted.set(true)
                is JsFloatEvent -> emulateTap(value.width, value.height)
                else -> Unit
            }
        }
    }
}
