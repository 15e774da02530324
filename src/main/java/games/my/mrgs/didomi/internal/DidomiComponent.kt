package games.my.mrgs.didomi.internal

import app.brarotor.IntegrationModule
import io.didomi.sdk.Didomi

/**
 * The Didomi part of the integration check.
 */
internal class DidomiComponent private constructor() : IntegrationModule() {
    override fun getIntegrationResult(): String {
        val didomi = Didomi.getInstance()
        return "MRGSDidomi{\n\tisEnabled: true\n\tisReady: ${didomi.isReady()}\n}"
    }
}
