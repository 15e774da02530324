/*
 * Base class for full-screen ads that loads a bid through AdsCenter, tracks its lifecycle in
 * `state`, and shows it by starting BraviriaActivity. loadAdvertising first checks that the SDK is
 * initialized and that a WebView is available. It then sets LOADING, and the AdsCenter callback
 * stores the bid and moves to READY or ERROR, posting the outcome to the caller through
 * ThreadUtils. show() refuses busy, finished, errored or unloaded ads and low memory, then moves
 * to SHOWING and passes `activityCallback` to the activity so results come back to this object.
 * The atomic flags make cache deletion, loss reporting and error reporting happen at most once
 * across show, release and handleErrorBundle.
 */
package com.braviria.internal

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.os.BundleCompat
import com.braviria.Braviria
import com.braviria.ads.AdLoadCallback
import com.braviria.ads.AdRequest
import com.braviria.ads.Advertising
import com.braviria.ads.AptError
import com.braviria.internal.ads.ui.BraviriaActivity
import com.braviria.internal.AppUtils.buildAdRequest
import com.braviria.internal.utils.isHardwareAccelerated
import com.safedk.android.utils.Logger
import java.util.concurrent.atomic.AtomicBoolean

internal abstract class BaseAdvertising : Advertising, DiAware {
    /**
     * Volatile so a bid written by the load callback is visible to threads that later call show or
     * canShowAd.
     */
    @Volatile
    var bid: AdInfo? = null
    /**
     * Moves NEW to LOADING, then READY or ERROR; show() moves READY to SHOWING and
     * handleErrorBundle moves it to ERROR.
     */
    @Volatile
    var state = AdState.NEW
    /**
     * Claimed by sendShowNotification, so the bid's cache entry is deleted at most once.
     */
    val winNotified = AtomicBoolean()
    /**
     * Read in handleErrorBundle to choose between reporting a show error and reporting a display
     * error plus a cache-error loss.
     */
    val showErrorFlag = AtomicBoolean()
    /**
     * Lets only the first error bundle reach AdsCenter reporting; later bundles still notify the
     * listener.
     */
    val errorHandled = AtomicBoolean()
    /**
     * Claimed by sendLossNotification, so at most one loss notification is sent.
     */
    val lossNotified = AtomicBoolean()
    val closed = AtomicBoolean()
    val disposed = AtomicBoolean()
    var listener: ShowCallback? = null
    /**
     * Put into the activity's data bundle so the activity can send results back to this instance
     * on ThreadUtils.handler.
     */
    val activityCallback = AdResultReceiver(this, ThreadUtils.handler)

    lateinit var adsCenter: AdsCenter

    lateinit var appInfo: AppInstallInfo

    lateinit var deviceInfo: DeviceInfo

    lateinit var sessionManager: SessionManager

    init {
        // Inject dependencies from the DI component.
        val component = ComponentProvider.getComponent() as ServiceComponent
        adsCenter = component.adsCenter.get()
        appInfo = component.appInfo.get()
        deviceInfo = component.deviceInfo.get()
        sessionManager = component.sessionManager.get()
    }

    abstract val adType: AdType

    final override fun canShowAd(): Boolean = state == AdState.READY && bid != null

    final override val di: DiComponent get() = ComponentProvider.getComponent()

    override fun release() {
        synchronized(this) {
            // A bid that is still READY was loaded but never shown, so it is reported as skipped
            // before its cache entry is deleted.
            if (state == AdState.READY) {
                sendLossNotification(LossReason.SKIP_SHOWING)
            }
            sendShowNotification()
            listener = null
        }
    }

    @Synchronized
    final override fun show(activity: Activity) {
        // NEW and LOADING are not rejected here; with no bid yet they reach the NotLoadedError
        // branch below.
        if (state == AdState.SHOWING) {
            listener?.notifyDisplayFailed(AlreadyShowingError())
            return
        } else if (state == AdState.FINISHED) {
            listener?.notifyDisplayFailed(AlreadyFinishedError())
            return
        } else if (state == AdState.ERROR) {
            listener?.notifyDisplayFailed(ErroredStateError())
            return
        }
        val adInfo = bid
        if (adInfo == null) {
            // Switching to ERROR makes any later show() fail with ErroredStateError instead of
            // retrying.
            state = AdState.ERROR
            listener?.notifyDisplayFailed(NotLoadedError())
            return
        }
        // Headroom is max heap minus used heap: with max 256 MB, total 100 MB and free 20 MB, used
        // is 80 MB and headroom 176 MB, compared in bytes with minFreeHeap.
        val usedMemory = Runtime.getRuntime().run { totalMemory() - freeMemory() }
        val freeMemory = Runtime.getRuntime().run { maxMemory() - usedMemory }
        if (freeMemory < adInfo.minFreeHeap) {
            listener?.notifyDisplayFailed(ShowErrorMessage("Not enough app heap memory to show this ad, current: $freeMemory, required: ${adInfo.minFreeHeap}"))
            return
        }
        // If no ActivityManager is returned, availMem is 0, so any positive minFreeRam makes the
        // show fail.
        val availMem: Long = ContextCompat.getSystemService(deviceInfo.context, ActivityManager::class.java)?.let {
            val memInfo = ActivityManager.MemoryInfo()
            it.getMemoryInfo(memInfo)
            memInfo.availMem
        } ?: 0L
        if (availMem < adInfo.minFreeRam) {
            listener?.notifyDisplayFailed(ShowErrorMessage("Not enough device free ram to show this ad, current: $availMem, required: ${adInfo.minFreeRam}"))
            return
        }

        // Set only after every check passes; the memory failures above leave the state READY, so
        // show can be called again.
        state = AdState.SHOWING
        val starter = ContentStarter(
            adInfo.idBid, adInfo.skippable, adInfo.enabled, adInfo.withOmidSdk,
        )
        val extras = Bundle()
        extras.putString("fragment", starter.fragmentClass.name)
        extras.putParcelable("activity_settings", starter.activitySettings)
        // The result receiver travels inside the fragment's data bundle rather than as a top-level
        // extra.
        extras.putBundle("data", starter.data.apply { putParcelable("callback", activityCallback) })
        val intent = Intent(activity, BraviriaActivity::class.java)
        intent.putExtra("extras", extras)
        startActivitySafely(activity, intent)
    }

    /**
     * Early failures are posted rather than delivered inline and leave `state` unchanged; only a
     * request that reaches AdsCenter sets LOADING.
     */
    fun <Advert : Advertising> loadAdvertising(request: AdRequest?, callback: AdLoadCallback<Advert>) {
        val braviria = Braviria.instance as AdController
        if (!braviria.initialized.get()) {
            val error = LoadFailedError()
            AdsLogger.ADS.error(error) { "Couldn't load advertising" }
            ThreadUtils.post { notifyLoadFailed(callback, error) }
            return
        }

        if (!deviceInfo.isWebViewAvailable()) {
            val error = UnsupportedDeviceError()
            AdsLogger.ADS.error(error) { "Couldn't load advertising" }
            ThreadUtils.post { notifyUnsupportedDevice(callback, error) }
            return
        }

        // Interstitial and rewarded requests are rebuilt, or created when null, with the
        // hardware-acceleration flag taken from the app's activity declaration; other ad types
        // pass the request through, possibly null.
        val r = when (adType) {
            AdType.INTERSTITIAL, AdType.REWARDED -> {
                val context = braviria.context
                request?.buildAdRequest {
                    isHardwareAccelerated = appInfo.isBraviriaActivityFlagged(context)
                } ?: AdRequest {
                    isHardwareAccelerated = appInfo.isBraviriaActivityFlagged(context)
                }
            }

            else -> {
                request
            }
        }

        state = AdState.LOADING
        braviria.adsCenter.load(
            adType,
            r,
            { adInfo, error ->
                if (error != null) {
                    try {
                        state = AdState.ERROR
                        ThreadUtils.post { notifyLoadError(callback, error) }
                    } catch (e: Exception) {
                        AdsLogger.ADS.error(e) { "onAdFailedLoad, consumer thrown exception" }
                    }
                } else {
                    bid = adInfo!!
                    state = AdState.READY
                    try {
                        ThreadUtils.post { notifyLoaded(callback, this) }
                    } catch (e: Exception) {
                        AdsLogger.ADS.error(e) { "onAdLoaded, consumer thrown exception" }
                    }
                }
            },
        )
    }

    /**
     * The cast is unchecked, so the caller's Advert type must match the concrete subclass or the
     * callback receives a wrong type.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <Advert : Advertising> notifyLoaded(callback: AdLoadCallback<Advert>, advertising: BaseAdvertising) {
        callback.onAdLoaded(advertising as Advert)
    }

    private fun notifyLoadError(handler: AdLoadCallback<*>, error: AptError) {
        handler.onAdLoadFailed(error)
    }

    private fun notifyLoadFailed(callback: AdLoadCallback<*>, loadFailedError: LoadFailedError) {
        callback.onAdLoadFailed(loadFailedError)
    }

    private fun notifyUnsupportedDevice(callback: AdLoadCallback<*>, unsupportedDeviceError: UnsupportedDeviceError) {
        callback.onAdLoadFailed(unsupportedDeviceError)
    }

    /**
     * Reads the serialized AptError under "error"; requireNotNull throws IllegalArgumentException
     * if it is absent.
     */
    fun handleErrorBundle(
        result: Bundle,
    ) {
        state = AdState.ERROR
        val error = requireNotNull(BundleCompat.getSerializable(result, "error", AptError::class.java))
        AdsLogger.ADS.error(error) { "Couldn't show advertising: ${bid?.idBid}" }

        if (errorHandled.compareAndSet(false, true)) {
            val extras = Extras(
                isHardwareAccelerated = result.getBoolean("hardware_accelerated"),
            )
            // With showErrorFlag set, only a show error is reported; otherwise a display error is
            // reported and the bid is also marked lost with CACHE_ERROR.
            if (showErrorFlag.get()) {
                val bid = bid
                if (bid != null) adsCenter.reportShowError(bid, error, extras)
            } else {
                val bid = bid
                if (bid != null) adsCenter.reportDisplayError(bid, error, extras)
                sendLossNotification(LossReason.CACHE_ERROR)
            }
        }
        // Runs for every error bundle, so the cached bid is dropped even when reporting was
        // skipped.
        sendShowNotification()
        listener?.notifyDisplayFailed(error)
    }

    /**
     * Despite the name, this deletes the bid's cache entry; the flag makes repeated calls from
     * release and error handling harmless.
     */
    fun sendShowNotification() {
        if (winNotified.compareAndSet(false, true)) {
            bid?.let {
                adsCenter.deleteCache(it.idBid)
            }
        }
    }

    fun sendLossNotification(reason: LossReason) {
        // Read into a local once, so the null check and the fields sent come from the same bid.
        val bid = bid
        if (lossNotified.compareAndSet(false, true) && bid != null) {
            adsCenter.notifyLoss(
                reason,
                bid.idBid,
                bid.lossUrls,
                bid.serverPayload,
            )
        }
    }

    companion object {
        /**
         * Does nothing for a null intent; otherwise it writes a fixed debug log line and starts
         * the activity.
         */
        @JvmStatic
        fun startActivitySafely(activity: Activity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            intent?.let {
                activity.startActivity(it)
            }
        }
    }
}
