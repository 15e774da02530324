/*
 * Drives a VideoView's MediaPlayer and reports its state to subclasses through open hooks. When
 * the video is prepared, setupPlayer applies looping, volume and the last known position,
 * publishes the player and starts a single-thread poll that records the position every 100 ms.
 * Completion or onDestroyView stops the poll and releases the player, while currentPosition
 * survives for the next prepare. The player and position fields are shared between the poll thread
 * and the UI thread.
 */
package com.braviria.internal

import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.fragment.app.Fragment
import com.braviria.R
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * This [Fragment] offers the following functionality:
 *
 * - Track the [MediaPlayer] instance of the prepared video.
 * - Track current play position of the video.
 * - Update current play position periodically and executes onPositionUpdated.
 * - Trigger onMuted and onUnmuted when the volume changes.
 *
 * The layout passed to the fragment constructor must have an id 'video_view'.
 * Volume ranges from 0 (mute) to 100 (full, default).
 * The MediaPlayer instance is released when playback completes or the view is destroyed.
 */
internal open class VideoPlayerFragment @JvmOverloads constructor(contentLayoutId: Int = 0) : Fragment(contentLayoutId) {

    /**
     * Assigned in onViewCreated; reading it earlier, for example through isPlaybackFinished,
     * throws.
     */
    internal lateinit var videoView: VideoView

    protected open fun onMuted() {}

    protected open fun onUnmuted() {}

    protected open fun onVolumeChanged(previousVolume: Int, value: Int) {}

    /**
     * Runs on the UI thread, posted from the poll thread while the video plays.
     */
    protected open fun onPositionUpdated(value: Int) {}

    protected open fun onLayoutChanged(view: View, size: LayoutSize) {}

    /**
     * Whether playback is stopped somewhere after the start and before the end of the video.
     */
    protected val isPlaybackFinished: Boolean get() = !videoView.isPlaying && currentPosition > 1 && currentPosition < duration

    protected open fun onPlaybackReleased() {}

    /**
     * Returning false tells the VideoView the error was not handled here.
     */
    protected open fun onError(mp: MediaPlayer, what: Int, extra: Int) = false

    /**
     * Called only when durationPending was set before the player became prepared.
     */
    protected open fun onDurationReady() {}

    protected open fun onVideoPlaying() {}

    protected open fun onPlaybackFinished() {}

    /** Whether a prepared player is there to play. */
    fun canPlay(): Boolean = mediaPlayer != null

    fun isLooping(): Boolean {
        return looping
    }

    /**
     * Only stored; a player that is already prepared keeps its looping mode until the next
     * setupPlayer.
     */
    open fun setLooping(value: Boolean) {
        looping = value
    }

    private var looping: Boolean = false

    @Volatile
    internal var mediaPlayer: MediaPlayer? = null
    private var muted = false

    /**
     * Stays -1 until the first poll, and is kept after release so the next prepared player can
     * seek back to it.
     */
    @Volatile
    internal var currentPosition: Int = -1

    /**
     * Stays -1 until setupPlayer reads it on request, which keeps isPlaybackFinished false until
     * then.
     */
    @Volatile
    internal var duration = -1
    private val observerIntervalMs: Long = 100
    private var volume = 100
    /**
     * Last non-zero level before muting; for example, muting from 80 leaves 80 here.
     */
    internal var savedVolume = 100
    /**
     * Replaced in startObserver after a shutdown, because a shut-down executor can't be reused.
     */
    private var observerExecutor = Executors.newScheduledThreadPool(1)
    private val observerStarted = AtomicBoolean(false)
    internal val durationPending = AtomicBoolean(false)

    private fun startObserver() {
        // Keeps a second call from scheduling another poll while one is running.
        if (!observerStarted.compareAndSet(false, true)) return
        if (observerExecutor.isShutdown) observerExecutor = Executors.newScheduledThreadPool(1)

        observerExecutor.scheduleWithFixedDelay({
            if (isDetached && !observerExecutor.isShutdown) {
                stopObserver()
                return@scheduleWithFixedDelay
            }
            updatePosition()
        }, 0, observerIntervalMs, TimeUnit.MILLISECONDS)
    }

    private fun stopObserver() {
        try {
            // The executor cannot be restarted after this, so startObserver creates a new one and
            // schedules again.
            observerExecutor.shutdownNow()
            observerStarted.set(false)
        } catch (e: Exception) {
            AdsLogger.ADS.error(e) { "Couldn't stop scheduledObserver" }
        }
    }

    private fun releasePlayer() {
        try {
            mediaPlayer?.release()
        } catch (e: Exception) {
            AdsLogger.ADS.error(e) { "Couldn't release MediaPlayer" }
        } finally {
            // Cleared even when release throws, so canPlay turns false.
            mediaPlayer = null
        }
    }

    /**
     * Runs on the poll thread; requireView throws once the view is gone, and that exception is
     * caught and logged.
     */
    private fun updatePosition() {
        try {
            mediaPlayer ?: return
            if (!videoView.isPlaying) return
            val p = videoView.currentPosition

            if (p < 0) return

            currentPosition = p
            requireView().post {
                onPositionUpdated(p)
            }
        } catch (e: Exception) {
            AdsLogger.ADS.error(e) { "Couldn't updateVideoCurrentPosition" }
        }
    }

    override fun onDestroyView() {
        stopObserver()
        releasePlayer()
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // For example, pausing at 12000 ms of a 30000 ms video whose duration is loaded fires
        // onPlaybackFinished; pausing at 0 ms, or while duration is still -1, does not.
        if (isPlaybackFinished) onPlaybackFinished()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        videoViewGroup = view.findViewById(R.id.video_view_group)
        videoView =
            requireNotNull(view.findViewById<VideoView>(R.id.video_view)).apply {
                setOnErrorListener { mp, what, extra -> onError(mp, what, extra) }
                setOnPreparedListener { mp -> setupPlayer(mp) }
                addOnLayoutChangeListener { v, l, t, r, b, oL, oT, oR, oB -> onLayoutChangedBounds(v, l, t, r, b, oL, oT, oR, oB) }
                setOnCompletionListener { mp -> onPlaybackCompleted(mp) }
                setOnInfoListener { _, what, _ ->
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) onVideoPlaying()
                    false
                }
            }
    }

    /**
     * Maps 0..100 onto the MediaPlayer's 0.0..1.0 scale, so 35 gives 0.35; with no player yet, the
     * level is kept and setupPlayer applies it later. The hooks in finally run even if setVolume
     * throws.
     */
    internal fun applyVolume(value: Int) {
        val previous = volume
        try {
            volume = value
            mediaPlayer?.apply {
                val v = value * 0.01f
                setVolume(v, v)
            }
        } finally {
            onVolumeChanged(previous, value)
            // The mute and unmute hooks fire only on a change of state: 80 to 0 saves 80 and calls
            // onMuted, a second 0 calls neither, and 0 to 50 saves 50 and calls onUnmuted.
            if (value <= 0 && muted.not()) {
                muted = true
                if (previous > 0) savedVolume = previous
                onMuted()
            } else if (value > 0 && muted) {
                muted = false
                savedVolume = value
                onUnmuted()
            }
        }
    }

    private fun onLayoutChangedBounds(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        onLayoutChanged(v, LayoutSize(left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom))
    }

    private fun onPlaybackCompleted(mp: MediaPlayer) {
        if (mediaPlayer === mp) mediaPlayer = null
        stopObserver()
        releasePlayer()
        onPlaybackReleased()
    }

    private fun setupPlayer(mp: MediaPlayer) {
        // A player from an earlier prepare is released before the new one is set up.
        releasePlayer()

        /**
         * Apply looping, volume and the last known position before the player is published.
         */
        try {
            mp.isLooping = isLooping()
            val v = volume * 0.01f
            mp.setVolume(v, v)
            val position = currentPosition
            // Seeks back only when a poll has recorded a position; for example, a re-prepare after
            // 12000 ms resumes there.
            if (position > 0) {
                if (Build.VERSION.SDK_INT >= 26) {
                    // SEEK_CLOSEST lands on the exact frame, while the older seekTo(int) goes to
                    // the previous sync frame.
                    mp.seekTo(position.toLong(), MediaPlayer.SEEK_CLOSEST)
                } else {
                    mp.seekTo(position)
                }
            }
        } catch (e: Exception) {
            // A failed setup is only logged, and the player is still published.
            AdsLogger.ADS.error(e) { "Couldn't pre-setup settings for MediaPlayer" }
        }

        // Published only after setup, so any reader of mediaPlayer sees a configured player.
        mediaPlayer = mp
        startObserver()

        // compareAndSet consumes the request, so each request reads the duration once.
        if (durationPending.compareAndSet(true, false)) {
            duration = mp.duration
            onDurationReady()
        }
    }

    fun getVideoViewGroup() = videoViewGroup
    private var videoViewGroup: ViewGroup? = null
    fun getVolume(): Int {
        return volume
    }

    fun setVolume(value: Int) {
        applyVolume(value)
    }

}

/** A view's bounds after a layout pass, and before it. */
internal data class LayoutSize(
    val left: Int, val top: Int, val right: Int, val bottom: Int,
    val oldLeft: Int, val oldTop: Int, val oldRight: Int, val oldBottom: Int,
) {
    /**
     * Measured from the new bounds only; for example, left 10 and right 110 give 100.
     */
    val width: Int get() = right - left
    val height: Int get() = bottom - top
}

internal typealias ViewSize = LayoutSize
