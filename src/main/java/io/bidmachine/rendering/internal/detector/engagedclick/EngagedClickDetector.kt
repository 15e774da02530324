/*
 * Decides whether a click on a web creative produced a real visual change and reports
 * engaged-click metrics through the config's settings. startVisualDetect runs an ambient phase
 * that captures the WebView repeatedly to learn how much it changes on its own. onCreativeClicked
 * then measures change after the click and reports only if it beats both a fixed threshold and a
 * multiple of that ambient level. Expand, collapse and scheduleInteractionEnd report after a delay
 * unless external navigation cancels them first. All jobs run on one main-thread scope that
 * release cancels, and the WebView is held weakly.
 */
package io.bidmachine.rendering.internal.detector.engagedclick

import android.os.SystemClock
import android.view.View
import android.webkit.WebView
import io.bidmachine.iab.mraid.MraidWebViewController
import io.bidmachine.rendering.internal.Logger
import io.bidmachine.rendering.model.engagedclick.ClickDetectionParams
import io.bidmachine.rendering.model.engagedclick.CreativeProfile
import io.bidmachine.rendering.model.engagedclick.CreativeProfileInfo
import io.bidmachine.rendering.model.engagedclick.EngagedClickAction
import io.bidmachine.rendering.model.engagedclick.EngagedClickConfig
import io.bidmachine.rendering.model.engagedclick.EngagedClickMetrics
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The primary constructor lets a caller supply the diff engine, and the secondary one builds a
 * DefaultVisualDiffEngine from the same config.
 */
internal class EngagedClickDetector(
    private val engagedClickParams: EngagedClickConfig,
    private val visualDiffEngine: VisualDiffEngine
) {

    companion object {
        /**
         * Only these profiles take the visual path through startVisualDetectForProfile and
         * onCreativeClicked, while scheduleInteractionEnd reports for any profile.
         */
        private val PROFILES =
            listOf(
                CreativeProfile.PLAYABLE,
                CreativeProfile.LIKELY_PLAYABLE,
                CreativeProfile.INTERACTIVE_HTML
            )

        /**
         * Used when timeoutMs is zero or negative, so a timeoutMs of 0 gives a 2500 ms window.
         */
        private const val DEFAULT_MAX_INTERACTION_WINDOW_MS = 2500L
        private const val FIRST_SCREENSHOT_DELAY = 300L
        private const val RESTARTED_AMBIENT_SHOT_DELAY = 50L
        private const val SECOND_SCREENSHOT_DELAY = 50L
        private const val AMBIENT_POLL_ATTEMPTS = 6
        private const val AMBIENT_POLL_INTERVAL = 250L
        /**
         * A diff at or above this between successive ambient captures restarts the ambient phase,
         * at most once.
         */
        private const val AMBIENT_EARLY_EXIT_THRESHOLD = 0.9
        private const val POST_CLICK_FIRST_SHOT_DELAY = 100L
        private const val POST_CLICK_POLL_ATTEMPTS = 3
        private const val POST_CLICK_POLL_INTERVAL = 250L
        /**
         * If ambientThreshold times ambientDiff exceeds this, the post-click phase uses the quick
         * two-shot check. For example, 3 × 0.4 = 1.2 takes that path, while 3 × 0.2 = 0.6 does
         * not.
         */
        private const val MAX_AMBIENT_WEIGHT = 1.0

        fun createDetector(
            engagedClickParams: EngagedClickConfig,
            mraidWebViewController: MraidWebViewController
        ): EngagedClickDetector =
            EngagedClickDetector(engagedClickParams).apply {
                // Without this assignment, webView is null and both startVisualDetect and
                // onCreativeClicked return at once.
                webViewRef = WeakReference(mraidWebViewController.webView)
            }
    }

    private val interactionWindowMs =
        if (engagedClickParams.timeoutMs > 0) engagedClickParams.timeoutMs else DEFAULT_MAX_INTERACTION_WINDOW_MS

    constructor(engagedClickParams: EngagedClickConfig) :
        this(engagedClickParams, DefaultVisualDiffEngine(engagedClickParams))

    // Creative profile used in the reported metrics
    var profile: CreativeProfileInfo = engagedClickParams.creativeProfileInfo

    // Scheduler used for delayed tasks and timeouts
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * started is never reset, so visual detection starts at most once per detector, and
     * restartFlag limits the ambient restart to one.
     */
    private val started = AtomicBoolean(false)
    private val restartFlag = AtomicBoolean(false)

    // Polling job for ambient
    private var ambientJob: Job? = null

    // Polling job for click
    private var clickJob: Job? = null

    // Tracks whether an engagedClick has already been reported
    private var clickReported = false

    /**
     * Holds the delayed interaction reports so that external navigation can cancel them.
     */
    private val pendingJobs = mutableListOf<Job>()

    // Weak reference to the observed WebView
    private var webViewRef: WeakReference<WebView>? = null

    // Maximum pixel diff observed while polling ambient movement
    private var ambientDiff = 0.0

    // Diff between the ambient base shot and a shot taken shortly after it
    private var baseDiff = 0.0

    /**
     * This is null after release or once the WebView has been garbage-collected.
     */
    private val webView: WebView? get() = webViewRef?.get()

    fun startVisualDetect() {
        if (engagedClickParams.detectionParams == null) return
        val view = webView ?: return

        // The compare-and-set lets only the first call reset the diffs and launch the ambient job.
        if (started.compareAndSet(false, true)) {
            Logger.d("EngagedClick", "startVisualDetect profile: ${profile.profile}")
            ambientDiff = 0.0
            baseDiff = 0.0
            ambientJob = launchAmbientDetect(view, FIRST_SCREENSHOT_DELAY)
        }
    }

    /**
     * The job waits shotDelay and then takes a base capture. A child job sets baseDiff from the
     * base and a capture 50 ms later. Six polls 250 ms apart keep the largest diff between
     * consecutive captures in ambientDiff. If the base capture is null, the phase ends with both
     * values at 0.
     */
    private fun launchAmbientDetect(view: View, shotDelay: Long): Job =
        scope.launch {
            delay(shotDelay)
            val base = visualDiffEngine.detectEngagement(view) ?: return@launch

            Logger.d("EngagedClick", "ambient phase base Shot")

            launch {
                delay(SECOND_SCREENSHOT_DELAY)
                visualDiffEngine.detectEngagement(view)?.let { shot ->
                    val diff = visualDiffEngine.compareBitmaps(base, shot)
                    baseDiff = diff
                }
            }

            var previous = base
            repeat(AMBIENT_POLL_ATTEMPTS) {
                delay(AMBIENT_POLL_INTERVAL)
                // A null capture skips only this round, and previous is kept, so the next diff
                // spans a longer gap.
                val current = visualDiffEngine.detectEngagement(view) ?: return@repeat
                val diff = visualDiffEngine.compareBitmaps(previous, current)
                Logger.d("EngagedClick", "ambient phase computed diff=$diff")
                // For example, a first diff of 0.95 restarts the phase with fresh values. A later
                // 0.95 is simply kept as the maximum because the flag stays set.
                if (diff >= AMBIENT_EARLY_EXIT_THRESHOLD && restartFlag.compareAndSet(false, true)) {
                    Logger.d("EngagedClick", "ambient phase RESTARTED")
                    restartAmbientDetect()
                    return@launch
                }
                if (diff > ambientDiff) {
                    ambientDiff = diff
                }
                previous = current
            }
        }

    private suspend fun computePostClickDiff(
        view: View,
        detectionParams: ClickDetectionParams,
        start: Long
    ) {
        // These are read once when the click job runs, so if the ambient phase is still polling,
        // they hold only what has been measured so far.
        val measuredAmbient = ambientDiff
        var referenceAmbient = baseDiff

        val useEarlyExit =
            detectionParams.ambientThreshold * measuredAmbient > MAX_AMBIENT_WEIGHT

        var maxDiff = 0.0

        delay(POST_CLICK_FIRST_SHOT_DELAY)
        // If this capture is null, nothing is reported and clickReported stays false, so a later
        // click can try again.
        val base = visualDiffEngine.detectEngagement(view) ?: return

        // The quick path compares two captures 50 ms apart against baseDiff. The standard path
        // takes the largest of three consecutive diffs and compares it against ambientDiff
        // instead.
        val finalDiff = if (useEarlyExit) {
            // Quick two-shot comparison if the weighted ambient diff is too big
            delay(SECOND_SCREENSHOT_DELAY)
            val plusOne = visualDiffEngine.detectEngagement(view) ?: return
            visualDiffEngine.compareBitmaps(base, plusOne)
        } else {
            // standard path for other cases
            referenceAmbient = measuredAmbient
            var previous = base

            repeat(POST_CLICK_POLL_ATTEMPTS) {
                delay(POST_CLICK_POLL_INTERVAL)
                visualDiffEngine.detectEngagement(view)?.let { current ->
                    val diff = visualDiffEngine.compareBitmaps(previous, current)
                    Logger.d("EngagedClick", "postClick phase computed diff=$diff")
                    if (diff > maxDiff) maxDiff = diff
                    previous = current
                }
            }
            maxDiff
        }

        Logger.d("EngagedClick", "postClick Phase finished. diff=$finalDiff")

        // For example, with diffThreshold 0.05, ambientThreshold 3 and referenceAmbient 0.02,
        // finalDiff must reach 0.06, so 0.07 is reported and 0.055 is not.
        if (finalDiff >= detectionParams.diffThreshold &&
            finalDiff >= detectionParams.ambientThreshold * referenceAmbient
        ) {
            Logger.d("EngagedClick", "EngagedClick reported")
            // Nothing shown resets this flag, so the visual path reports at most once per
            // detector.
            clickReported = true
            dispatchClickEvent(
                EngagedClickMetrics(
                    EngagedClickAction.VISUAL_DIFF,
                    profile.profile,
                    profile.source,
                    finalDiff,
                    referenceAmbient,
                    SystemClock.elapsedRealtime() - start
                )
            )
        }
    }

    private fun cancelClickJob() {
        clickJob?.cancel()
        clickJob = null
    }

    private fun dispatchClickEvent(metrics: EngagedClickMetrics) {
        Logger.d("EngagedClick", "reportEngagedClick: $metrics")
        // When settings is null, the metrics are only logged.
        engagedClickParams.settings?.reportEngagedClick(metrics)
    }

    /**
     * This is called from inside the running ambient job, so cancelling ambientJob cancels that
     * caller, including its baseDiff child. The caller then returns, and a fresh phase starts
     * after 50 ms.
     */
    private fun restartAmbientDetect() {
        val view = webView ?: return

        ambientJob?.cancel()
        ambientJob = null

        ambientDiff = 0.0
        baseDiff = 0.0

        ambientJob = launchAmbientDetect(view, RESTARTED_AMBIENT_SHOT_DELAY)
    }

    /**
     * Each call queues its own report, with no deduplication. The elapsed time is measured from
     * this call, so it roughly equals interactionWindowMs.
     */
    fun scheduleInteractionEnd(action: EngagedClickAction) {
        Logger.d("EngagedClick", "scheduleSemanticReport: ${action.value}")

        val start = SystemClock.elapsedRealtime()

        // Pruning finished jobs keeps the list from growing across many interactions.
        pendingJobs.removeAll { it.isCompleted }
        pendingJobs.add(
            scope.launch {
                delay(interactionWindowMs)
                dispatchClickEvent(
                    EngagedClickMetrics(
                        action,
                        profile.profile,
                        profile.source,
                        null,
                        null,
                        SystemClock.elapsedRealtime() - start
                    )
                )
                Logger.d("EngagedClick", "endInteractionWindow: ${action.value}")
            }
        )
    }

    /**
     * Navigating away drops any in-progress click measurement and every queued interaction report,
     * so none of them is sent.
     */
    fun onExternalNavigation(url: String) {
        Logger.d("EngagedClick", "External navigation detected: $url")
        cancelClickJob()
        cancelPendingJobs()
    }

    private fun cancelPendingJobs() {
        pendingJobs.forEach { it.cancel() }
        pendingJobs.clear()
    }

    /**
     * The scope is not recreated, so coroutines launched after this never run their bodies, and
     * started stays true.
     */
    fun release() {
        scope.cancel()
        ambientJob = null
        clickJob = null
        pendingJobs.clear()
        webViewRef?.clear()
        webViewRef = null
    }

    /**
     * Any in-progress visual measurement is abandoned in favour of a delayed collapse report.
     */
    fun onCollapse() {
        cancelClickJob()
        scheduleInteractionEnd(EngagedClickAction.COLLAPSE)
    }

    /**
     * Any in-progress visual measurement is abandoned in favour of a delayed expand report.
     */
    fun onExpand() {
        cancelClickJob()
        scheduleInteractionEnd(EngagedClickAction.EXPAND)
    }

    /**
     * The guards run in order: detection params, profile, an earlier report, a running
     * measurement, then the WebView. Any one that fails ignores the click.
     */
    fun onCreativeClicked() {
        val detectionParams = engagedClickParams.detectionParams ?: return

        Logger.d("EngagedClick", "Creative clicked")
        if (!PROFILES.contains(profile.profile)) return

        if (clickReported) {
            Logger.d("EngagedClick", "Visual path already reported in this phase, input ignored")
            return
        }

        // Clicks arriving while a measurement is running are dropped rather than restarting it.
        if (clickJob?.isActive == true) return
        val view = webView ?: return
        val start = SystemClock.elapsedRealtime()

        clickJob = scope.launch {
            computePostClickDiff(view, detectionParams, start)
        }
    }

    /**
     * startVisualDetect does not check the profile itself, so this is the profile-gated entry
     * point.
     */
    fun startVisualDetectForProfile() {
        if (!PROFILES.contains(profile.profile)) return
        Logger.d("EngagedClick", "visualDetect start() PROFILE IS: ${profile.profile}")
        startVisualDetect()
    }
}
