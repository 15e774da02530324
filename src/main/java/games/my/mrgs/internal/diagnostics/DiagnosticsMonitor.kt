/*
 * Collects SDK self-diagnostic flags and reports a failed test to a listener when an expected step
 * does not happen in time. Mark methods only set boolean flags. Each start method posts a delayed
 * runnable on the main-thread handler, and the matching finish method removes it. If the test's
 * checkTime passes first, the runnable calls the listener with the test, a fixed reason and a
 * snapshot of every flag plus the lifecycle dump. A finish call made before its start cancels
 * nothing, so the later start still fires.
 */
package games.my.mrgs.internal.diagnostics

import android.os.Handler
import android.os.Looper
import games.my.mrgs.internal.lifecycle.LifecycleMonitor

/**
 * 🎯 Цель:
 * - собирать состояние самодиагностики SDK
 * - известить клиента о проваленных тестах самодиагностики SDK.
 * */

internal typealias OnTestFailedListener = (
    SelfDiagnostics.Tests,
    String,
    Map<String, Any>
) -> Unit

/**
 * Keeps the flags as plain fields that are read when a report is built; the listener runs on the
 * main looper, because the runnables are posted there.
 */
internal class DiagnosticsMonitor(
    /** Слушатель проваленных тестов. */
    private val listener: OnTestFailedListener
) {
    // 🚀 состояния самодиагностики
    // init_provider
    private var initCalled = false
    private var withApplication = false
    private var sessionWatcherInitialized = false
    // session_watcher
    private var noMissedEvent = false
    private var missedOneEvent = false
    private var missedTwoEvents = false
    private var missedEventBlocked = false
    // core
    private var coreInitCalled = false
    private var coreInitFinished = false
    private var trackingSubscribed = false
    private var appStartCalled = false
    private var activityResumeCalled = false
    // application_run
    private var applicationRunCalled = false
    private var deviceIdSet = false
    private var requestCalled = false
    private var responseSuccess = false
    private var responseFailed = false

    // 🚀 таймеры
    private var handler: Handler = Handler(Looper.getMainLooper())

    /**
     * Held as fields so that removeCallbacks gets the same instance that postDelayed got; a new
     * lambda would not match, and the check would still fire.
     */
    private val coreInitRunnable = Runnable { runCoreInitCheck() }
    private val trackingRunnable = Runnable { runTrackingCheck() }
    private val applicationRunRunnable = Runnable { runApplicationRunCheck() }

    // MARK: — DiagnosticsMonitor

    fun markInitCalled() { initCalled = true }

    fun markWithApplication() { withApplication = true }

    fun markSessionWatcherInitialized() { sessionWatcherInitialized = true }

    fun markNoMissedEvent() { noMissedEvent = true }

    fun markMissedOneEvent() { missedOneEvent = true }

    fun markMissedTwoEvents() { missedTwoEvents = true }

    fun markMissedEventBlocked() { missedEventBlocked = true }

    /**
     * This method has no guard, so each call posts the runnable again; markCoreInitFinished
     * removes every pending post of that runnable at once.
     */
    fun startCoreInitCheck() {
        coreInitCalled = true
        handler.postDelayed(coreInitRunnable, SelfDiagnostics.Tests.CORE_INITIALIZATION.checkTime)
    }

    fun markCoreInitFinished() {
        coreInitFinished = true
        handler.removeCallbacks(coreInitRunnable)
    }

    fun startTrackingCheck() {
        trackingSubscribed = true
        handler.postDelayed(trackingRunnable, SelfDiagnostics.Tests.TRACKING_SESSIONS.checkTime)
    }

    fun markAppStartCalled() {
        appStartCalled = true
        handler.removeCallbacks(trackingRunnable)
    }

    fun markActivityResumeCalled() { activityResumeCalled = true }

    /**
     * Only the first call sets the flag and starts the timer, so the deadline counts from the
     * first call and later calls do nothing.
     */
    fun startApplicationRunCheck() {
        if (!applicationRunCalled) {
            applicationRunCalled = true
            handler.postDelayed(applicationRunRunnable, SelfDiagnostics.Tests.APPLICATION_RUN.checkTime)
        }
    }

    /**
     * Only the first call cancels the timer; the same flag is what the report shows as
     * request_called.
     */
    fun stopApplicationRunCheck() {
        if (!requestCalled) {
            requestCalled = true
            handler.removeCallbacks(applicationRunRunnable)
        }
    }

    fun markDeviceIdSet() { deviceIdSet = true }

    // MARK: — Private

    private fun runCoreInitCheck() {
        reportCoreInitFailure()
    }

    private fun runTrackingCheck() {
        reportTrackingFailure()
    }

    private fun runApplicationRunCheck() {
        reportApplicationRunFailure()
    }

    private fun reportApplicationRunFailure(
        serverResponse: String? = null
    ) {
        val test = SelfDiagnostics.Tests.APPLICATION_RUN
        val reason = "applicationRun was not sent"

        val diagnostics = buildDiagnostics()

        // Добавляем application_run_server_response только если ответ не пустой
        if (!serverResponse.isNullOrEmpty()) {
            // A null or empty response leaves this key out, so the map keeps only the four
            // sections; runApplicationRunCheck passes no response.
            diagnostics["application_run_server_response"] = serverResponse
        }

        listener(test, reason, diagnostics)
    }

    private fun reportCoreInitFailure() {
        val test = SelfDiagnostics.Tests.CORE_INITIALIZATION
        val reason = "core initialization was not finished"

        listener(test, reason, buildDiagnostics())
    }

    private fun reportTrackingFailure() {
        val test = SelfDiagnostics.Tests.TRACKING_SESSIONS
        val reason = "tracking session is broken"

        listener(test, reason, buildDiagnostics())
    }

    /**
     * Returns a mutable outer map so reportApplicationRunFailure can add a key. The inner maps
     * hold the flag values as they are at call time, so later marks do not change a report already
     * sent. The lifecycle dump is fetched again for each report.
     */
    private fun buildDiagnostics(): MutableMap<String, Any> {
        return mutableMapOf(
            "init_provider" to mapOf(
                "init_called" to initCalled,
                "with_application" to withApplication,
                "session_watcher_initialization_called" to sessionWatcherInitialized
            ),
            "session_watcher" to mapOf(
                "no_missed_event" to noMissedEvent,
                "missed_one_event" to missedOneEvent,
                "missed_two_events" to missedTwoEvents,
                "missed_event_blocked" to missedEventBlocked,
                "dump" to LifecycleMonitor.getInstance().dump()
            ),
            "core" to mapOf(
                "initialization_called" to coreInitCalled,
                "initialization_finished" to coreInitFinished,
                "session_tracking_subscribed" to trackingSubscribed,
                "on_app_start_called" to appStartCalled,
                "on_activity_resume_called" to activityResumeCalled
            ),
            "application_run" to mapOf(
                "called" to applicationRunCalled,
                "with_device_id" to deviceIdSet,
                "request_called" to requestCalled,
                "response_success" to responseSuccess,
                "response_failed" to responseFailed
            )
        )
    }
}
