/*
 * Gives MAX revenue listeners a default onAdRevenuePaid. It converts the ad into an AdInfo and
 * passes it to the AppLovinEventSubscriber delegate of the FallbackAppLovin instance. Any failure
 * along the way is logged, not thrown.
 */
package games.my.mrgs.applovin

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener

import games.my.mrgs.MRGSLog
import games.my.mrgs.applovin.internal.AdInfo
import games.my.mrgs.applovin.internal.AppLovinEventSubscriber
import games.my.mrgs.applovin.internal.FallbackAppLovin

public interface MRGSMaxAdRevenueListener : MaxAdRevenueListener {

    override fun onAdRevenuePaid(maxAd: MaxAd) {
        try {
            val wrapper = MRGSAppLovin.getInstance() as FallbackAppLovin
            val adInfo = AdInfo(maxAd)
            (wrapper.delegate as? AppLovinEventSubscriber)?.handleAdRevenuePaid(adInfo)
        } catch (e: Throwable) {
            MRGSLog.error("MRGSMaxAdRevenueListener#onAdRevenuePaid failed, cause: ", e)
        }
    }
}
