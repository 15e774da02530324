/*
 * Base for host activities that let the Didomi SDK show its UI. The listener is registered in
 * onCreate and removed either in closeProxy or in onDestroy.
 */
package games.my.mrgs.didomi.internal.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import io.didomi.sdk.Didomi
import io.didomi.sdk.events.EventListener

internal abstract class BaseProxyActivity: AppCompatActivity() {
    protected abstract var eventListener: EventListener?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Subclasses must assign a non-null listener before this runs; their field initializers do
        // so.
        Didomi.getInstance().addEventListener(eventListener!!)
    }

    override fun onDestroy() {
        super.onDestroy()
        detachEventListener()
    }

    private fun detachEventListener() {
        eventListener?.let { Didomi.getInstance().removeEventListener(it) }
        // Nulling the field makes a second call a no-op, so closeProxy followed by onDestroy
        // removes the listener only once.
        eventListener = null
    }

    protected fun closeProxy() {
        if (!isFinishing) {
            detachEventListener()
            finish()
        }
    }

    override fun onBackPressed() {
        // Back presses are ignored on purpose.
    }
}
