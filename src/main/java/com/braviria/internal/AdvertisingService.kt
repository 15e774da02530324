package com.braviria.internal

import android.os.Bundle
import androidx.core.os.BundleCompat
import com.braviria.ads.AdLoadCallback
import com.braviria.ads.AdRequest
import com.braviria.ads.AptError
import com.braviria.ads.BannerAdListener
import com.braviria.ads.BraviriaBannerView
import kotlinx.coroutines.launch

/** What happened to a banner on screen. */
internal enum class AdvertisingEvent { DESTROYED, APPEARED, DISAPPEARED, FAILED }

/**
 * A banner's ad: loads it into the cache as a [BaseAdvertising] of type BANNER, and reports what
 * the banner view does with it to the listener and, through the ads hub, to the server.
 */
internal class AdvertisingService : BaseAdvertising() {
    override val adType: AdType = AdType.BANNER

    @Volatile
    var bannerListener: BannerAdListener? = null

    val adInfo: AdInfo? get() = bid

    fun requestAd(request: AdRequest, callback: AdLoadCallback<*>) {
        @Suppress("UNCHECKED_CAST")
        loadAdvertising(request, callback as AdLoadCallback<AdvertisingService>)
    }

    fun sendEvent(view: BraviriaBannerView, event: AdvertisingEvent, extras: Bundle? = null) {
        val bid = bid ?: return
        val hardwareAccelerated = extras?.getBoolean("hardware_accelerated")
        when (event) {
            AdvertisingEvent.APPEARED -> if (showErrorFlag.compareAndSet(false, true)) {
                adsCenter.launch { NotifyAdViewAction(adsCenter, bid, Extras(isHardwareAccelerated = hardwareAccelerated)).execute() }
                runOnMain { bannerListener?.onAdDisplayed(view) }
            }
            AdvertisingEvent.DISAPPEARED -> runOnMain { bannerListener?.onAdLeftApplication(view) }
            AdvertisingEvent.FAILED -> {
                val error = requireNotNull(extras?.let { BundleCompat.getSerializable(it, "error", AptError::class.java) })
                adsCenter.reportShowError(bid, error, Extras(isHardwareAccelerated = hardwareAccelerated))
                runOnMain { bannerListener?.onAdDisplayFailed(view, error) }
            }
            AdvertisingEvent.DESTROYED -> {
                sendShowNotification()
                runOnMain { bannerListener?.onAdHidden(view) }
            }
        }
    }
}
