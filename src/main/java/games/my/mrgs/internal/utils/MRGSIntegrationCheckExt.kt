/*
 * Looks up an IntegrationChecker module by its reified type, then returns it or hands it straight
 * to a block.
 */
package games.my.mrgs.internal.utils

import androidx.annotation.Keep
import app.brarotor.IntegrationChecker
import app.brarotor.IntegrationModule

@Keep
inline fun <reified T : IntegrationModule> getDiagnosticInfo(): T {
    return IntegrationChecker.getModule(T::class.java)
}

@Keep
inline fun <reified T : IntegrationModule> withDiagnostic(block: (T) -> Unit) {
    block(IntegrationChecker.getModule(T::class.java))
}
