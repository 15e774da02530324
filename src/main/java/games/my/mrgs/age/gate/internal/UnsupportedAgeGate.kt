/*
 * Fallback gate for platforms with no age-range implementation. setUp does nothing and config is
 * the manager's shared instance. Every requestAgeRange call answers on the UI thread with a null
 * response and a NOT_SUPPORTED_PLATFORM error.
 */
package games.my.mrgs.age.gate.internal

import android.content.Context
import games.my.mrgs.MRGSError
import games.my.mrgs.age.gate.MRGSAgeGate
import games.my.mrgs.age.gate.MRGSAgeGateConfig
import games.my.mrgs.age.gate.MRGSAgeGateErrors
import games.my.mrgs.age.gate.MRGSAgeRangeResponse
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.utils.optional.BiConsumer

class UnsupportedAgeGate: MRGSAgeGate() {
    private fun reportUnsupported(callback: BiConsumer<MRGSAgeRangeResponse?, MRGSError>) {
        callback.accept(
            null,
            MRGSError(
                MRGSAgeGateErrors.NOT_SUPPORTED_PLATFORM.code,
                "This platform does not support age range checking"
            )
        )
    }

    override fun getConfig(): MRGSAgeGateConfig = AgeGateManager.config

    override fun setUp(context: Context, projectId: String, projectSecret: String) {
        // nothing
    }

    override fun requestAgeRange(
        context: Context,
        callback: BiConsumer<MRGSAgeRangeResponse?, MRGSError>
    ) {
        // The callback is delivered later on the UI thread rather than synchronously inside this
        // call.
        ThreadUtils.runOnUiThread {
            return@runOnUiThread reportUnsupported(callback)
        }
    }
}
