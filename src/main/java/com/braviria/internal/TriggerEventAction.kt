/*
 * Runs a web event through the view model's repository on the shared dispatcher. Any failure other
 * than cancellation is wrapped in a presentation exception with the unwrapped cause, logged and
 * posted to the view model as a native JS error event.
 */
package com.braviria.internal

import errors.unwrap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext

internal class TriggerEventAction(
    private val owner: BaseAdViewModel,
    private val event: WebEvent,
) {
    suspend fun execute() {
        try {
            owner.useCase.repository.let { repository ->
                withContext(CoroutineDispatchers.dispatcher.value) {
                    DefaultAdsCopyLambda(repository, event).execute()
                }
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            val message = "Couldn't triggerEvent: $event"
            val newException = AdPresentationException(
                message,
                cause = exception.unwrap()
            )
            AdsLogger.ADS.log(newException) { message }
            owner.postEvent(NativeErrorEvent(newException, EventSubtype.JS))
        }
    }
}
