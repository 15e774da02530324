/*
 * Carries native analytics events into a WebView page: attach exposes the object to JavaScript
 * under className and waits for the page to load, and dispatchError, onEvent and emit all funnel
 * into dispatchEvent, which queues events until that load. One lock on pendingEvents guards both
 * the queue and the ready flag, so each event is either queued before the flush or sent after it.
 */
package com.braviria.internal

import android.webkit.WebView
import androidx.annotation.CallSuper
import androidx.lifecycle.viewModelScope
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal abstract class JsBridge(className: String, private val wrapperName: String) :
    JsBridgeObject(className), FlowCollector<AnalyticsEvent2> {

    /** The native events this bridge tells the page of. */
    open val eventClasses: List<KClass<*>> = emptyList()

    private val pendingEvents = arrayListOf<AnalyticsEvent2>()
    lateinit var webView: WebView
    lateinit var viewModel: BaseAdViewModel
    private var ready = false

    @CallSuper
    open fun attach(
        webView: WebView, webViewClient: WebViewClientImpl, viewModel: BaseAdViewModel,
    ) {
        this.webView = webView
        webView.addJavascriptInterface(this, className)
        this.viewModel = viewModel

        // Flush the queued events once the page has loaded
        viewModel.viewModelScope.launch {
            // ready is set only here, so dispatchEvent reaches webView only after attach has
            // assigned it.
            webViewClient.webpageState.first { it == WebpageState.LOADED }
            synchronized(pendingEvents) {
                ready = true
                pendingEvents.forEach { dispatchEvent(it) }
                pendingEvents.clear()
            }
        }
    }

    inline fun <reified T> getViewModel(): T = viewModel as T

    fun dispatchError(error: ErrorMessage) = dispatchEvent(error)

    fun onEvent(event: AnalyticsEvent2) = dispatchEvent(event)

    override suspend fun emit(value: AnalyticsEvent2) = dispatchEvent(value)

    fun dispatchEvent(event: AnalyticsEvent2) {
        val queued = synchronized(pendingEvents) {
            // True only while the page is not loaded, since ArrayList.add returns true; the flush
            // re-enters this lock, which JVM monitors allow.
            !ready && pendingEvents.add(event)
        }
        if (!queued) {
            val key = event.name
            event.data.put("event", key)
            event.data.put("object", wrapperName)
            val jsonString = event.data.toString()
            webView.loadUrl("javascript:$wrapperName.onEvent('$key', $jsonString)") // NON-NLS
        }
    }
}
internal typealias APTBase<VM> = JsBridge
