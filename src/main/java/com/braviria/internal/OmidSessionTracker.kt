package com.braviria.internal

internal class OmidSessionTracker(private val session: I3.a_2) {

    /**
     * The message is logged before the session call, so it appears even if the call throws.
     */
    fun finishSession() {
        AdsLogger.ADS.log { "Omid session finished" }
        session.b()
    }

    fun startSession() {
        AdsLogger.ADS.log { "Omid session started" }
        session.d()
    }
}
