/*
 * Serves as the static entry point for opening ad links and sending tracking pings. Open methods
 * hand a URL straight to one fixed processor. Route methods walk an ordered processor chain and
 * fall back to the default URI handler when none match. A single MRAID URL handler is shared by
 * the primary and fallback processors.
 */
package io.bidmachine.rendering.utils

import android.content.Context
import android.net.Uri
import io.bidmachine.iab.mraid.MraidUrlHandler
import io.bidmachine.rendering.Rendering
import io.bidmachine.rendering.internal.DefaultUriHandler
import io.bidmachine.rendering.internal.SecondaryUriHandler
import io.bidmachine.rendering.internal.deeplinkprocessor.DeeplinkProcessor
import io.bidmachine.rendering.internal.deeplinkprocessor.FallbackDeeplinkProcessor
import io.bidmachine.rendering.internal.deeplinkprocessor.PrimaryDeeplinkProcessor
import io.bidmachine.rendering.internal.deeplinkprocessor.SimpleDeeplinkProcessor
import io.bidmachine.util.OpenUrlCallback
import io.bidmachine.util.UriUtils
import io.bidmachine.util.UrlUtils

internal object DeeplinkHandler {

    private val defaultHandler = DefaultUriHandler()
    private val mraid = MraidUrlHandler()
    private val primaryProcessor: DeeplinkProcessor = PrimaryDeeplinkProcessor(mraid, defaultHandler)
    private val fallbackProcessor: DeeplinkProcessor = FallbackDeeplinkProcessor(mraid, SecondaryUriHandler())
    /**
     * Order is priority: routeUri gives a URI to the first processor whose canProcess accepts it,
     * so the simple processor only sees what the other two reject.
     */
    private val processors: List<DeeplinkProcessor> =
        listOf(primaryProcessor, fallbackProcessor, SimpleDeeplinkProcessor())

    @JvmStatic
    fun openUri(context: Context, uri: Uri, callback: OpenUrlCallback?) {
        defaultHandler.openUri(context, uri, callback)
    }

    @JvmStatic
    fun openUrl(context: Context, url: String, callback: OpenUrlCallback?) {
        // Skips the canProcess check entirely, so the primary processor handles the URL whatever
        // its scheme.
        primaryProcessor.processUrl(context, url, callback)
    }

    @JvmStatic
    fun routeUri(context: Context, uri: Uri, callback: OpenUrlCallback?) {
        // Stops at the first accepting processor; a URI that none accept reaches openUri and the
        // default handler.
        for (processor in processors) {
            if (processor.canProcess(uri)) {
                processor.process(context, uri, callback)
                return
            }
        }
        // Fallback: no processor matched — use generic handler
        openUri(context, uri, callback)
    }

    @JvmStatic
    fun routeUrl(context: Context, url: String, callback: OpenUrlCallback?) {
        // Converts the string with UriUtils.toUri and then uses the same processor chain as
        // routeUri.
        routeUri(context, UriUtils.toUri(url), callback)
    }

    @JvmStatic
    fun openUrlWithFallback(context: Context, url: String, callback: OpenUrlCallback?) {
        // Like openUrl, but with the fallback processor and its secondary URI handler.
        fallbackProcessor.processUrl(context, url, callback)
    }

    @JvmStatic
    fun sendTrackingRequest(url: String?){
        // Sends nothing when decoding gives null or an empty string. The request result is not
        // observed here.
        UrlUtils.decodeUrl(url)?.let { decodedUrl ->
            if (decodedUrl.isNotEmpty()){
                NetworkRequest.Builder(decodedUrl, NetworkRequest.Method.Get)
                    .setRequestConfig(Rendering.getRequestConfig())
                    .send()
            }
        }
    }
}
