/*
 * Turns the integer result codes sent during ad display into listener callbacks on the owning
 * BaseAdvertising, delivered through the given Handler. Codes 4, 0 and 5 are guarded by atomic
 * compareAndSet flags on the owner, so their callbacks fire at most once each. Codes with no
 * branch are ignored.
 */
package com.braviria.internal

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import kotlinx.coroutines.launch

@PublishedApi
internal class AdResultReceiver(
    private val owner: BaseAdvertising,
    handler: Handler
) : ResultReceiver(handler) {

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        when (resultCode) {
            // Sets closed, which code 2 later reads to decide whether an ad in the error state
            // still finishes.
            4 -> {
                if (owner.closed.compareAndSet(false, true)) {
                    owner.listener?.notifyShowSucceeded()
                }
            }
            // The bid notification goes out only when a bid exists. Its hardware acceleration flag
            // is false when the bundle or the key is missing.
            0 -> {
                owner.let { ad ->
                    if (ad.showErrorFlag.compareAndSet(false, true)) {
                        ad.bid?.let { bidId ->
                            val isHardwareAccelerated = resultData?.getBoolean("hardware_accelerated") ?: false
                            val displayExtras = Extras(isHardwareAccelerated = isHardwareAccelerated)
                            val adsCenter = ad.adsCenter
                            adsCenter.launch { NotifyAdViewAction(adsCenter, bidId, displayExtras).execute() }
                        }
                        ad.listener?.notifyDisplayed()
                    }
                }
            }
            8 -> {
                owner.listener?.notifyDismissed()
            }
            6 -> {
                owner.listener?.notifyStarted()
            }
            1 -> {
                owner.listener?.notifyClicked()
            }
            // An ad in ERROR counts a session error under the session manager lock and finishes
            // only if closed is already set. Other states finish directly.
            2 -> {
                owner.let { ad ->
                    if (ad.state == AdState.ERROR) {
                        val sessionManager = ad.sessionManager
                        synchronized(sessionManager) {
                            sessionManager.session.adsErrors++
                        }
                    }
                    if (ad.state != AdState.ERROR || ad.closed.get()) {
                        ad.state = AdState.FINISHED
                        ad.sendShowNotification()
                        ad.listener?.notifyHidden()
                    }
                }
            }
            7 -> {
                owner.listener?.notifyEnded()
            }
            3 -> {
                // requireNotNull throws if code 3 arrives without a bundle.
                owner.handleErrorBundle(requireNotNull(resultData))
            }
            5 -> {
                if (owner.disposed.compareAndSet(false, true)) {
                    owner.listener?.notifyRewarded()
                }
            }
        }
    }
}
