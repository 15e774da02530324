/*
 * Handles each WebView update emitted for a banner. It makes the web view visible and schedules a
 * render unless one is already pending. It can also start a new OMID session. It posts a
 * RenderStartEvent once the banner is visible and not yet initialized.
 */
package com.braviria.internal

import android.view.View
import android.webkit.WebView
import kotlinx.coroutines.flow.FlowCollector

internal class AdViewUpdateCollector(
    private val view: BannerAdView,
    private val updateOmid: Boolean,
    private val source: BannerAdViewModel
) : FlowCollector<Pair<WebView, String>> {

    override suspend fun emit(value: Pair<WebView, String>) {

        view.webView?.apply {
            if (this.visibility != View.VISIBLE) {
                this.visibility = View.VISIBLE
            }
        }

        if (!view.isRenderScheduled.get()) {
            val delay = view.config.renderDelay()
            view.mainHandler.postDelayed(RenderAdRunnable(view, delay), delay)
        }

        // When there is no web view, renderer becomes null instead of keeping the old session.
        if (updateOmid) {
            view.renderer = view.webView
                ?.let(view.omidSessionFactory::create)
                ?.apply(OmidSessionTracker::startSession)
        }

        // The compareAndSet only succeeds while isInitialized is false, so only the first
        // qualifying update posts the event.
        if (view.isWindowVisible.get() && view.checkVisible() &&
            view.isInitialized.compareAndSet(false, true)
        ) {
            source.postEvent(RenderStartEvent(AdSourceType.JS))
        }

    }

}
