/*
 * Adapts the UMP ConsentDebugSettings.Builder to the MRGSUmpConsentDebugSettings.Builder API. Each
 * setter forwards to the wrapped builder and returns this for chaining. build wraps the finished
 * settings in ConsentDebugSettingsWrapper.
 */
package games.my.mrgs.ump.internal

import android.content.Context
import com.google.android.ump.ConsentDebugSettings
import games.my.mrgs.ump.MRGSUmpConsentDebugSettings

internal class UmpDebugSettingsBuilder(context: Context) : MRGSUmpConsentDebugSettings.Builder() {

    private val builder = ConsentDebugSettings.Builder(context)

    override fun addTestDeviceHashedId(hashedId: String): MRGSUmpConsentDebugSettings.Builder {
        builder.addTestDeviceHashedId(hashedId)
        return this
    }

    override fun setDebugGeography(debugGeography: Int): MRGSUmpConsentDebugSettings.Builder {
        builder.setDebugGeography(debugGeography)
        return this
    }

    override fun build(): MRGSUmpConsentDebugSettings {
        return ConsentDebugSettingsWrapper(builder.build())
    }
}
