/*
 * Module entry that wires up the AppLovin integration when the service initializes. Its init
 * installs a new AppLovinEventSubscriber as the delegate of the FallbackAppLovin instance. After
 * that, listener callbacks and JSON-string callbacks reach that subscriber, and the subscriber
 * starts receiving communicator messages.
 */
package games.my.mrgs.applovin.internal

import games.my.mrgs.MRGSModule
import games.my.mrgs.MRGService
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.applovin.MRGSAppLovin
import games.my.mrgs.internal.MRGSModules
import games.my.mrgs.internal.Module
import app.brarotor.IntegrationChecker
import org.json.JSONObject

internal class MRGSAppLovinModule : Module {

    override fun getName(): String {
        return MRGSModules.APPLOVIN_SOURCE.moduleName
    }

    override fun getVersionString(): String {
        return "6.38.4" + ":" + 11443
    }

    override fun init(
            service: MRGService,
            params: MRGServiceParams,
            settings: Map<Class<out MRGSModule>, MRGSModule>,
            extras: Map<String, JSONObject>
    ): Boolean {
        // Called before the delegate is installed, so the status module is requested before any
        // report sets its flags.
        IntegrationChecker.getModule(AppLovinIntegrationStatus::class.java)
        val context = MRGService.getAppContext()
        (MRGSAppLovin.getInstance() as FallbackAppLovin).delegate = AppLovinEventSubscriber(context)
        return true
    }
}
