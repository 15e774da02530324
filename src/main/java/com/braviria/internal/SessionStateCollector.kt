package com.braviria.internal

import kotlinx.coroutines.flow.FlowCollector

internal class SessionStateCollector(private val coordinator: AdController) : FlowCollector<SessionEvent> {
    override suspend fun emit(value: SessionEvent) {
        when (value) {
            SessionEvent.STARTED -> {
                coordinator.sessionManager.run {
                    // getAndSet flips started on the first START. Later STARTs track session_start
                    // only once the session has expired, after onForeground has made the new one.
                    val newSession = !started.getAndSet(true) || isExpired()
                    onForeground()
                    if (newSession) {
                        tracker.track(AnalyticsEvent("session_start"))
                    }
                }

                coordinator.sendingQueue.also {
                    // Checked again under the thread's lock, so concurrent STARTs call start() at
                    // most once.
                    if (!it.thread.isAlive) {
                        synchronized(it.thread) {
                            if (!it.thread.isAlive) it.thread.start()
                        }
                    }
                    it.inBackground = false
                    it.backgroundSince = 0L
                }

                // The upload stopped in the background starts again.
                if (coordinator.remoteLogger.enabled == true)
                    coordinator.remoteLogger.timer.start()
            }

            SessionEvent.STOPPED -> {
                // enabled is nullable, and only an explicit true stops the active upload.
                if (coordinator.remoteLogger.enabled == true)
                    coordinator.remoteLogger.timer.stop()

                coordinator.sessionManager.onBackground()

                coordinator.sendingQueue.also {
                    it.inBackground = true
                    // Records when the app went to the background. START resets this to 0.
                    it.backgroundSince = System.currentTimeMillis()
                }
            }
        }
    }
}
