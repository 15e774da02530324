/*
 * Asks the view model's repository, on the shared dispatcher, to announce that a URL should be
 * opened in the background with the given preload flag and priority. A failure is wrapped, logged
 * and posted back to the view model as a native error event of JS subtype.
 */
package com.braviria.internal

import android.net.Uri
import kotlinx.coroutines.withContext

internal class OpenBackgroundAction(
    private val owner: BaseAdViewModel,
    private val url: String,
    private val preload: Boolean,
    private val priority: Int,
) {
    suspend fun execute() {
        try {
            owner.useCase.repository.let { repository ->
                withContext(CoroutineDispatchers.dispatcher.value) {
                    UrlOpenNotifier(repository, url, preload, priority).notifyOpen()
                }
            }
        } catch (exception: Exception) {
            // The URL is percent-encoded before it goes into the message.
            val message = "Couldn't openBackground: ${Uri.encode(url)}"
            val newException = GenericAdException(
                message,
                cause = exception.asCause()
            )
            AdsLogger.ADS.log(newException) { message }
            owner.postEvent(
                NativeErrorEvent(newException, EventSubtype.JS)
            )
        }
    }
}
