/*
 * Runs consent setup under a mutex. Each call replaces setupJob and waits for it, so setups run
 * one at a time. Inside one scope up to three children race: an optional timeout, an optional
 * country check, and the consent info request with retries. The first to move setupState out of
 * NONE decides which skip is reported, and the request path always ends by marking FINISHED.
 * requestConsentUpdate turns the callback request into a suspending call that yields a FormError
 * or null.
 */
package games.my.mrgs.ump.internal

import android.app.Activity
import android.util.Log
import com.google.android.ump.ConsentInformation
import com.google.android.ump.FormError
import games.my.mrgs.MRGSError
import games.my.mrgs.internal.bus.CoreDelegates
import games.my.mrgs.internal.bus.data.ConsentStatus
import games.my.mrgs.ump.MRGSUmp
import games.my.mrgs.ump.MRGSUmpSetupParams
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.withLock

internal suspend fun UmpImpl.runSetup(scope: CoroutineScope, params: MRGSUmpSetupParams, consent: ConsentInformation, activity: Activity) {
    mutex.withLock {
        val setupParams = (params as ConsentSetupParams)

        // Firebase is initialized only when setupInProgress flips from false to true here.
        if (setupParams.firebaseInitializationEnabled && setupInProgress.compareAndSet(false, true)) {
            initFirebase(context)
        }

        setupJob?.cancel()
        setupJob = scope.launch {
            // All children share this scope, so cancelling it stops the timeout, the country check
            // and the request together.
            coroutineScope {

                // Armed only when setup is not already finished and the timeout is positive; an
                // initTimeout of 5 gives a 5000 ms delay.
                if (setupState.get() != SetupState.FINISHED && setupParams.initTimeout > 0) {
                    Log.d("MRGService", "[MRGSUmp] Run init timeout: ${setupParams.initTimeout}")
                    launch {
                        delay(TimeUnit.SECONDS.toMillis(setupParams.initTimeout.toLong()))

                        // compareAndSet from NONE means the timeout is reported only if no country
                        // result or finish landed first.
                        if (setupState.compareAndSet(SetupState.NONE, SetupState.TIMEOUT)) {
                            Log.d("MRGService", "[MRGSUmp] Timeout init reached")
                            CoreDelegates.consentStatuses.tryEmit(ConsentStatus.TIMEOUT)
                            listenerState.onInitializationSkipped(MRGSUmp.InitializationSkipReason.TIMEOUT)
                        }
                    }
                }

                var checkCountryJob: Job? = null
                if (setupState.get() != SetupState.FINISHED && setupParams.checkCountryBeforeInit) {
                    Log.d("MRGService", "[MRGSUmp] Run country checking")
                    checkCountryJob = launch {
                        val shouldInitializeUmp = apiClient.shouldInitializeUmp(context)
                        Log.d("MRGService", "[MRGSUmp] Checking country completed: should initialize UMP - $shouldInitializeUmp")

                        // A skip is reported only when the check says no and the state is still
                        // NONE.
                        if (!shouldInitializeUmp && setupState.compareAndSet(SetupState.NONE, SetupState.NOT_TCF_COUNTY)) {
                            Log.d("MRGService", "[MRGSUmp] Try to skip UMP, cause: User is not under tcf")
                            CoreDelegates.consentStatuses.tryEmit(ConsentStatus.NOT_TCF_COUNTRY)
                            listenerState.onInitializationSkipped(MRGSUmp.InitializationSkipReason.NOT_TCF_COUNTRY)
                        }
                    }
                }

                launch {
                    Log.d("MRGService", "[MRGSUmp] Run request consent update")

                    var error = requestConsentUpdate(consent, activity, setupParams)

                    // Failed requests are retried only while the country check is still running
                    while (error != null) {
                        // With no country check, checkCountryJob is null, so the first failure is
                        // final.
                        if (checkCountryJob?.isActive == true) {
                            Log.d("MRGService", "[MRGSUmp] Request consent update failed with error: $error, try again in 250ms")
                            delay(250)
                        } else {
                            Log.d("MRGService", "[MRGSUmp] Request consent update failed: $error")
                            CoreDelegates.consentStatuses.tryEmit(ConsentStatus.TIMEOUT)
                            listenerState.onError(
                                MRGSError(
                                    "com.google",
                                    error.errorCode,
                                    error.message
                                )
                            )
                            // This cancels the timeout and country-check children too. The return
                            // below then ends this coroutine, because it is no longer
                            // active.
                            this@coroutineScope.cancel()
                        }

                        if (!isActive) {
                            return@launch
                        }
                        Log.d("MRGService", "[MRGSUmp] Run request consent update")
                        error = requestConsentUpdate(consent, activity, setupParams)
                    }

                    this@runSetup.setupParams = params
                    // getAndSet moves TIMEOUT or NOT_TCF_COUNTY to FINISHED as well, so onReady
                    // still fires after an earlier skip. Only a prior FINISHED suppresses it.
                    val oldState = setupState.getAndSet(SetupState.FINISHED)
                    if (oldState != SetupState.FINISHED) {
                        Log.d("MRGService", "[MRGSUmp] Request consent updated (prev state: ${oldState})")

                        listenerState.onReady()
                        onConsentChanged(false)
                    }

                    // Stops the timeout child that may still be delaying, so setupJob completes
                    // and the join below returns.
                    this@coroutineScope.cancel()
                }
            }
        }

        // Joining while holding the mutex keeps the next runSetup waiting until this setup fully
        // ends.
        setupJob?.join()
    }
}

private suspend fun requestConsentUpdate(consent: ConsentInformation, activity: Activity, params: MRGSUmpSetupParams): FormError? {
    val setupParams = (params as ConsentSetupParams)
    // The success and failure listeners resume cont, so the call suspends until the SDK answers or
    // the coroutine is cancelled.
    return suspendCancellableCoroutine<FormError?> { cont ->
        consent.requestConsentInfoUpdate(activity, setupParams.requestParams, ConsentSuccessListener(cont), ConsentFailureListener(cont))
    }
}
