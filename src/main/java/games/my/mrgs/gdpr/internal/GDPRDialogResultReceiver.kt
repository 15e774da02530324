/*
 * Adapts a ResultReceiver that delivers on the main thread into a two-flag callback. The dialog
 * counts as accepted only for RESULT_OK, and advertising consent is read from the result bundle,
 * defaulting to false when the bundle or key is absent.
 */
package games.my.mrgs.gdpr.internal

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver

internal abstract class GDPRDialogResultReceiver : ResultReceiver(Handler(Looper.getMainLooper())) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        onDialogResult(
            resultCode == Activity.RESULT_OK,
            resultData?.getBoolean("ADVERTISING_ACCEPT_RESULT") ?: false
        )
    }

    abstract fun onDialogResult(accepted: Boolean, advertisingAccepted: Boolean)
}
