/*
 * Host activity that hands itself to Didomi.setupUI and finishes when the SDK reports the notice
 * hidden. ProxyNoticeLauncher.show starts it from any activity.
 */
package games.my.mrgs.didomi.internal.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import io.didomi.sdk.Didomi
import io.didomi.sdk.events.EventListener
import io.didomi.sdk.events.HideNoticeEvent
import io.didomi.sdk.events.ShowNoticeEvent

internal class ProxyNoticeActivity : BaseProxyActivity() {
    override var eventListener: EventListener? = object : EventListener() {
        override fun hideNotice(event: HideNoticeEvent) {
            // Closes only when the SDK's own visibility flag confirms the notice is gone.
            if (!Didomi.getInstance().isNoticeVisible) {
                closeProxy()
            }
        }

        override fun showNotice(event: ShowNoticeEvent) {
            super.showNotice(event)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The proxy, not the caller's activity, is the one passed to setupUI.
        Didomi.getInstance().setupUI(this)
    }

    internal companion object ProxyNoticeLauncher {

        fun show(activity: Activity) {
            val intent = Intent(activity, ProxyNoticeActivity::class.java)
            activity.startActivity(intent)
        }
    }
}
