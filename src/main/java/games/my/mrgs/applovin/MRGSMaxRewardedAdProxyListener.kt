/*
 * This is the rewarded-ad form of the proxy listener. Implementers supply the click, display,
 * hide, failure and reward callbacks. The default onAdLoaded hands an AdInfo to the
 * AppLovinEventSubscriber delegate, which reports loaded revenue.
 */
package games.my.mrgs.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener

import games.my.mrgs.MRGSLog
import games.my.mrgs.applovin.internal.AdInfo
import games.my.mrgs.applovin.internal.AppLovinEventSubscriber
import games.my.mrgs.applovin.internal.FallbackAppLovin

public interface MRGSMaxRewardedAdProxyListener : MaxRewardedAdListener {

    override fun onAdClicked(maxAd: MaxAd)

    override fun onAdDisplayFailed(maxAd: MaxAd, maxError: MaxError)

    override fun onAdDisplayed(maxAd: MaxAd)

    override fun onAdHidden(maxAd: MaxAd)

    override fun onAdLoadFailed(adUnitId: String, maxError: MaxError)

    override fun onAdLoaded(maxAd: MaxAd) {
        // A delegate that is missing or of another type makes the safe cast yield null, and
        // nothing is reported. A failed FallbackAppLovin cast or AdInfo build is caught and
        // logged.
        try {
            val wrapper = MRGSAppLovin.getInstance() as FallbackAppLovin
            val adInfo = AdInfo(maxAd)
            (wrapper.delegate as? AppLovinEventSubscriber)?.handleAdLoaded(adInfo)
        } catch (e: Throwable) {
            MRGSLog.error("MRGSMaxRewardedAdProxyListener#onAdLoaded failed, cause: ", e)
        }
    }

    override fun onUserRewarded(maxAd: MaxAd, maxReward: MaxReward)
}
