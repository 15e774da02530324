/*
 * Wraps an OMID ad session and logs each start and finish before passing the call on.
 */
package com.braviria.internal

internal class OmidSessionTracker(private val session: com.iab.omid.library.braviria.adsession.AdSession) {

    fun finishSession() {
        AdsLogger.ADS.log { "Omid session finished" }
        session.finish()
    }

    fun startSession() {
        AdsLogger.ADS.log { "Omid session started" }
        session.start()
    }
}
