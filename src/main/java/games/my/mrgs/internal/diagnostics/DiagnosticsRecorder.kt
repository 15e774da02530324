package games.my.mrgs.internal.diagnostics

/**
 * Records the init provider's steps (provider created, lifecycle watcher starting and started) in
 * the self-diagnostics state.
 */
internal class DiagnosticsRecorder(private val monitor: DiagnosticsMonitor) {
    fun onInitProviderCreate() = monitor.markInitCalled()

    fun onLifecycleWatcherStart() = monitor.markWithApplication()

    fun onLifecycleWatcherStarted() = monitor.markSessionWatcherInitialized()
}
