/*
 * Adapts a Google UMP ConsentDebugSettings to MRGSUmpConsentDebugSettings by forwarding the
 * geography and test-device queries to it.
 */
package games.my.mrgs.ump.internal

import com.google.android.ump.ConsentDebugSettings

import games.my.mrgs.ump.MRGSUmpConsentDebugSettings

class ConsentDebugSettingsWrapper(@JvmField val debugSettings: ConsentDebugSettings) : MRGSUmpConsentDebugSettings() {

    override fun getDebugGeography(): Int = debugSettings.debugGeography

    override fun isTestDevice(): Boolean = debugSettings.isTestDevice
}
