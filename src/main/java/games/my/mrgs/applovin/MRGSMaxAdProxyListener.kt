/*
 * Declares a MAX ad listener whose implementers supply every callback except onAdLoaded. Its
 * default onAdLoaded wraps the loaded ad in an AdInfo and forwards it to the
 * AppLovinEventSubscriber delegate of the FallbackAppLovin instance.
 */
package games.my.mrgs.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError

import games.my.mrgs.MRGSLog
import games.my.mrgs.applovin.internal.AdInfo
import games.my.mrgs.applovin.internal.AppLovinEventSubscriber
import games.my.mrgs.applovin.internal.FallbackAppLovin

public interface MRGSMaxAdProxyListener : MaxAdListener {

    override fun onAdClicked(maxAd: MaxAd)

    override fun onAdDisplayFailed(maxAd: MaxAd, maxError: MaxError)

    override fun onAdDisplayed(maxAd: MaxAd)

    override fun onAdHidden(maxAd: MaxAd)

    override fun onAdLoadFailed(adUnitId: String, maxError: MaxError)

    override fun onAdLoaded(maxAd: MaxAd) {
        // If the delegate is of another type or is null, the safe cast skips it silently. A failed
        // FallbackAppLovin cast or AdInfo build is only logged, so this callback does not throw.
        try {
            val wrapper = MRGSAppLovin.getInstance() as FallbackAppLovin
            val adInfo = AdInfo(maxAd)
            (wrapper.delegate as? AppLovinEventSubscriber)?.handleAdLoaded(adInfo)
        } catch (e: Throwable) {
            MRGSLog.error("MRGSMaxAdProxyListener#onAdLoaded failed, cause: ", e)
        }
    }
}
