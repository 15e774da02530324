package webview

import android.content.Context
import android.content.pm.PackageManager

/**
 * Whether the device has a WebView to show pages in.
 */
object WebViewChecker {
    @JvmStatic
    fun isAvailable(context: Context): Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_WEBVIEW)
}
