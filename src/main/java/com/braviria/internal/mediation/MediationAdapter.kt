/*
 * Declares what a mediation network calls on this SDK: initialization with an app key, revenue
 * tracking, consent and privacy flags, debug logging and an impression-listening callback. The
 * companion factory is exposed to Java as a static method via JvmStatic.
 */
package com.braviria.internal.mediation

import android.content.Context
import com.braviria.InternalAPI
import com.braviria.internal.BraviriaMediationAdapter
import com.braviria.internal.InitException

/**
 * Entry point a mediation network uses to drive this SDK. newAdapter always returns an
 * BraviriaMediationAdapter.
 */
@InternalAPI
public interface MediationAdapter {

    public val version: String

    public val isInitialized: Boolean

    @Throws(InitException::class)
    public fun initialize(context: Context, appKey: String)

    public fun trackRevenue(responseId: String, impressionCount: Double, data: Map<String, Any?>)

    public fun setConsent(consent: Boolean)

    public fun setConsentString(consent: String)

    public fun setDoNotSell(doNotSell: Boolean)

    public fun setAgeRestrictedUser(ageRestrictedUser: Boolean)

    public fun setImpressionListeningActivator(activator: () -> Unit)

    public fun enableDebug(enabled: Boolean)

    public fun log(message: String, throwable: Throwable?)

    public companion object {

        @JvmStatic
        public fun newAdapter(): MediationAdapter {
            return BraviriaMediationAdapter()
        }
    }
}
