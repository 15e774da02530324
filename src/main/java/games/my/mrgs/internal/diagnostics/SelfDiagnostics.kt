/*
 * Reports failed self-diagnostic tests by logging the failure data as JSON and sending a tracker
 * event, and chains one failure callback into a monitor and then a recorder.
 */
package games.my.mrgs.internal.diagnostics

import games.my.mrgs.MRGSLog
import games.my.mrgs.tracker.MRGSTracker
import org.json.JSONObject
import java.util.concurrent.TimeUnit

internal object SelfDiagnostics {
    private fun onTestFailed(test: Tests, reason: String, data: Map<String, Any?>) {
        // If turning the data into JSON throws, the failure is still logged without the data, and
        // the tracker event below is sent either way.
        try {
            MRGSLog.warning("SelfDiagnostic: test: $test, reason: $reason, data: ${JSONObject(data)}")
        } catch (error: Exception) {
            MRGSLog.error("SelfDiagnostic: test: $test, reason: $reason, data: <unknown>", error)
        }

        MRGSTracker.trackEvent(
            "mrgs_sdk_self_diagnostic",
            mapOf(
                "customString1" to "mrgs_sdk_self_diagnostic",
                "customString2" to test.testName,
                "customString3" to reason,
                "customParams" to data
            )
        )
    }

    /**
     * checkTime is in milliseconds, for example 60000 for one minute and 180000 for three.
     */
    internal enum class Tests(val testName: String, val checkTime: Long) {
        CORE_INITIALIZATION("core_initialization", TimeUnit.MINUTES.toMillis(1)),
        TRACKING_SESSIONS("tracking_sessions", TimeUnit.MINUTES.toMillis(1)),
        APPLICATION_RUN("application_run", TimeUnit.MINUTES.toMillis(3)),
    }

    @JvmField
    val coreReporter = TestFailureCallback(SelfDiagnostics::onTestFailed)

    @JvmField
    val monitor = DiagnosticsMonitor(coreReporter)

    /**
     * Fields initialize top to bottom, so each one must follow the field it receives.
     */
    @JvmField
    val recorder = DiagnosticsRecorder(monitor)
}
