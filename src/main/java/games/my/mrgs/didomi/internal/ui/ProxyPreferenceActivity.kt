/*
 * Host activity that opens Didomi preferences on itself and finishes once the SDK reports them
 * hidden. The launcher passes the optional view name through the "view" intent extra.
 */
package games.my.mrgs.didomi.internal.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.didomi.sdk.Didomi
import io.didomi.sdk.events.EventListener
import io.didomi.sdk.events.HidePreferencesEvent

internal class ProxyPreferenceActivity: BaseProxyActivity() {
    override var eventListener: EventListener? = object : EventListener() {
        override fun hidePreferences(event: HidePreferencesEvent) {
            // Closes only after the SDK's visibility flag confirms that preferences are gone.
            if (!Didomi.getInstance().isPreferencesVisible) {
                closeProxy()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when the launcher was given no view; the value goes to showPreferences unchanged.
        val view = intent.getStringExtra("view")
        Didomi.getInstance().showPreferences(this, view)
    }

    internal companion object ProxyPreferenceLauncher {

        fun show(activity: Activity, view: String?) {
            val intent = Intent(activity, ProxyPreferenceActivity::class.java)
            intent.putExtra("view", view)
            activity.startActivity(intent)
        }
    }
}
