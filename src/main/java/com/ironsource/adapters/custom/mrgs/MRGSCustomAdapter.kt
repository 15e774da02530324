/*
 * Mediation adapter that starts the MRGS SDK from "appId:appSecret" credentials held in
 * appSettings, and hands out MRGS advert objects for rewarded and interstitial ad units.
 * appSettings must be set before init runs. init checks the SDK's initialized flag again inside a
 * lock, so concurrent calls start it only once. The platform passed to the SDK is picked from the
 * app's installer package. Interstitial adverts are cached per instance id so repeated loads reuse
 * one object, while rewarded adverts come from a new factory call on each request. Load-while-show
 * support follows a flag in the shared remote config.
 */
package com.ironsource.adapters.custom.mrgs

import android.content.Context
import com.ironsource.mediationsdk.LoadWhileShowSupportState
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.logger.IronLog
import com.ironsource.mediationsdk.model.NetworkSettings
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.MRGService
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.advertising.MRGSAdvert
import games.my.mrgs.advertising.MRGSAdvertisingFactory
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import app.tornerio.config.ConfigProvider

class MRGSCustomAdapter : BaseAdapter() {

    override fun getAdapterVersion() = "6.22.1"

    override fun getNetworkSDKVersion() = "6.22.1"

    /**
     * Read only while the SDK is being started; a change after a successful init has no effect.
     */
    private var isDebuggable: Boolean = false
    override fun setAdapterDebug(shouldEnableDebug: Boolean) {
        isDebuggable = shouldEnableDebug
    }

    /**
     * Network application settings, set by MRGSCustomInterstitial's constructor; init fails with
     * code 1002 while this is still null.
     */
    internal var appSettings: JSONObject? = null

    override fun init(adData: AdData, context: Context, initializationListener: NetworkInitializationListener?) {
        // Initialise SDK once
        if (MRGService.getInstance().isInitialized) {
            initializationListener?.onInitSuccess()
            return
        }

        // Second check under the lock on this adapter, so two threads that both passed the first
        // check do not both start the SDK.
        synchronized(this) {
            if (MRGService.getInstance().isInitialized) {
                initializationListener?.onInitSuccess()
                return
            }

            val developerSettings = appSettings
            if (developerSettings == null) {
                initializationListener?.onInitFailed(1002, "applicationSettings is null.")
                return
            }

            IronLog.INTERNAL.verbose("MRGSCustomAdapter#init with appSettings: $developerSettings")

            // Expects "appId:appSecret". optString gives an empty string when the "mrgs" key is
            // absent.
            val credentials = developerSettings.optString("mrgs")
            if (credentials.isEmpty()) {
                initializationListener?.onInitFailed(1002, "credentials is empty.")
                return
            }

            // Example: "abc:xyz" gives index 3, "abc" gives -1 and ":xyz" gives 0; only the first
            // passes this check.
            val separatorIndex = credentials.indexOf(":")
            if (separatorIndex <= 0) {
                initializationListener?.onInitFailed(1002, "credential doesn't have \":\"")
                return
            }

            val appId = credentials.substring(0, separatorIndex)
            val appSecret = credentials.substring(separatorIndex + 1)
            // Splitting at the first colon keeps later colons in the secret, so "a:b:c" yields
            // appSecret "b:c"; "abc:" passes the index check but is rejected here.
            if (appId.isEmpty() || appSecret.isEmpty()) {
                initializationListener?.onInitFailed(1002, "credential doesn't have appId or appSecret.")
                return
            }

            // Any exception while building params or starting the service is reported as code 1000
            // instead of escaping to the mediation layer.
            try {
                val params = MRGServiceParams.init(appId, appSecret, tryGuessPlatform(context))
                params.setDebuggable(isDebuggable)
                MRGService.service(context, params)
                initializationListener?.onInitSuccess()
            } catch (e: Exception) {
                initializationListener?.onInitFailed(1000, "Couldn't initialize MRGS SDK: $e")
            }
        }
    }

    /**
     * Reads the shared config on every call; a missing config or a missing adapter section yields
     * NONE.
     */
    override fun getLoadWhileShowSupportedState(networkSettings: NetworkSettings?): LoadWhileShowSupportState {
        val config = ConfigProvider.getInstance().config?.ironSourceAdapterConfig
        return if (config != null && config.isLoadWhileShowEnabled()) {
            LoadWhileShowSupportState.LOAD_WHILE_SHOW_BY_NETWORK
        } else {
            LoadWhileShowSupportState.NONE
        }
    }

    /**
     * Asks the factory on every call; any exception is logged and returned as null.
     */
    fun getRewardedVideoAdvert() : MRGSAdvert? {
        return try {
            MRGSAdvertisingFactory.createMRGSAdvertising(true)
        } catch (e: Exception) {
            MRGSLog.error("MRGSCustomAdapter#getRewardedVideoAdvert failed: $e")
            null
        }
    }

    /**
     * One advert per interstitial instance id; ConcurrentHashMap lets the unlocked containsKey
     * checks run while another thread inserts.
     */
    private val interstitialAdvert: MutableMap<String, MRGSAdvert> = ConcurrentHashMap()

    fun getInterstitialAdvert(instanceId: String): MRGSAdvert? {
        return try {
            // Double-checked insert: the lock on the map ensures only one advert is created per id
            // when loads race, and the final get reads outside the lock.
            if (!interstitialAdvert.containsKey(instanceId)) {
                synchronized(interstitialAdvert) {
                    if (!interstitialAdvert.containsKey(instanceId)) {
                        val newAdvert = MRGSAdvertisingFactory.createMRGSAdvertising(true)
                        interstitialAdvert[instanceId] = newAdvert
                    }
                }
            }
            interstitialAdvert[instanceId]
        } catch (e: Exception) {
            MRGSLog.error("MRGSCustomAdapter#getInterstitialAdvert failed: $e")
            null
        }
    }

    /**
     * Maps known installer package names to an MRGS store platform; a null installer or any other
     * package falls back to ANDROID.
     */
    private fun tryGuessPlatform(context: Context) : MRGSPlatform {
        val packageName = context.packageName
        val installerPackageName = context.packageManager.getInstallerPackageName(packageName)
        installerPackageName?.let {
            when (it) {
                "com.sec.android.app.samsungapps" -> return MRGSPlatform.SAMSUNG
                "com.amazon.venezia" -> return MRGSPlatform.AMAZON
                "com.huawei.appmarket" -> return MRGSPlatform.HUAWEI
            }
        }
        return MRGSPlatform.ANDROID
    }
}
