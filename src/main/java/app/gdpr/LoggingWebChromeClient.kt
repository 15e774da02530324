/*
 * Logs the level and text of each page console message under the given tag, then returns the
 * default WebChromeClient result.
 */
package app.gdpr

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

class LoggingWebChromeClient(private val tag: String) : WebChromeClient() {
    override fun onConsoleMessage(msg: ConsoleMessage): Boolean {
        val logMessage = "${msg.messageLevel()} - ${msg.message()}"
        Log.d(tag, "MRGSWebViewLogger#onConsoleMessage: $logMessage")
        return super.onConsoleMessage(msg)
    }

}
