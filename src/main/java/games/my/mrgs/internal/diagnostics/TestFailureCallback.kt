package games.my.mrgs.internal.diagnostics

/**
 * Hands a failed self-diagnostic test to the reporting function.
 */
internal class TestFailureCallback(
    private val report: (SelfDiagnostics.Tests, String, Map<String, Any?>) -> Unit
) : OnTestFailedListener {
    override fun invoke(test: SelfDiagnostics.Tests, reason: String, data: Map<String, Any>) {
        report(test, reason, data)
    }
}
