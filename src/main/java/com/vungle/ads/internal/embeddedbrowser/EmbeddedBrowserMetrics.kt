/*
 * Turns embedded-browser events into analytics metrics and errors sent through AnalyticsClient.
 * Each one is tagged with a description that describeSource builds from the ad context label plus
 * an optional detail. The convenience loggers funnel into logMetricWithDetail or logError with
 * fixed metric types and detail keys. resolvePolicy both logs how a store-rule lookup ended and
 * returns the StoreConfig to use.
 */
package com.vungle.ads.internal.embeddedbrowser

import com.vungle.ads.internal.AnalyticsClient
import com.vungle.ads.internal.DurationMetric
import com.vungle.ads.internal.InlineInstallMetric
import com.vungle.ads.internal.protos.Sdk
import com.vungle.ads.internal.util.LogEntry

internal object EmbeddedBrowserMetrics {

    fun logMetric(
        type: Sdk.SDKMetric.SDKMetricType,
        source: AdContext,
        logEntry: LogEntry?,
    ) {
        // Same as logMetricWithDetail with no detail, so the description is only source=<label>.
        logMetricWithDetail(type, source, logEntry, detail = null)
    }

    fun logMetricWithDetail(
        type: Sdk.SDKMetric.SDKMetricType,
        source: AdContext,
        logEntry: LogEntry?,
        detail: String?,
    ) {
        // Every metric type passed here is wrapped as an InlineInstallMetric; duration metrics go
        // through logMetricEvent instead.
        AnalyticsClient.logMetric(InlineInstallMetric(type), logEntry, describeSource(source, detail))
    }

    fun logMetricEvent(
        metric: DurationMetric,
        source: AdContext,
        logEntry: LogEntry?,
        detail: String,
    ) {
        AnalyticsClient.logMetric(metric, logEntry, describeSource(source, detail))
    }

    fun logError(
        reason: Sdk.SDKError.Reason,
        source: AdContext,
        logEntry: LogEntry?,
        detail: String,
    ) {
        AnalyticsClient.logError(reason, describeSource(source, detail), logEntry)
    }

    fun logAppOpened(
        source: AdContext,
        logEntry: LogEntry?,
        trigger: OpenTrigger,
    ) {
        logMetricWithDetail(
            Sdk.SDKMetric.SDKMetricType.EMBEDDED_BROWSER_APP_OPENED,
            source,
            logEntry,
            "trigger=${trigger.label()}",
        )
    }

    fun logDownloadBlocked(
        source: AdContext,
        logEntry: LogEntry?,
    ) {
        logMetricWithDetail(
            Sdk.SDKMetric.SDKMetricType.EMBEDDED_BROWSER_DOWNLOAD_BLOCKED,
            source,
            logEntry,
            detail = null,
        )
    }

    fun logFallback(
        source: AdContext,
        logEntry: LogEntry?,
        reason: String,
    ) {
        logMetricWithDetail(
            Sdk.SDKMetric.SDKMetricType.EMBEDDED_BROWSER_FALLBACK,
            source,
            logEntry,
            "reason=$reason",
        )
    }

    /**
     * Returns a config only for a ResolvedResolution. An allowed result logs nothing and returns
     * null. The missing, invalid and resolved cases each log a request metric first. The missing
     * case then adds fallback reason disabled_config, and the invalid case adds an invalid-index
     * error followed by fallback reason invalid_index.
     */
    fun resolvePolicy(
        resolution: Resolution,
        source: AdContext,
        logEntry: LogEntry?,
    ): StoreConfig? =
        when (resolution) {
            AllowedResolution -> null
            MissingConfigBehavior -> {
                logMetricWithDetail(
                    Sdk.SDKMetric.SDKMetricType.EMBEDDED_BROWSER_REQUEST,
                    source,
                    logEntry,
                    detail = null,
                )
                logFallback(source, logEntry, reason = "disabled_config")
                null
            }
            is InvalidResolution -> {
                logMetricWithDetail(
                    Sdk.SDKMetric.SDKMetricType.EMBEDDED_BROWSER_REQUEST,
                    source,
                    logEntry,
                    detail = null,
                )
                logError(
                    Sdk.SDKError.Reason.EMBEDDED_BROWSER_INVALID_INDEX,
                    source,
                    logEntry,
                    detail = "reason=${resolution.reason}",
                )
                logFallback(source, logEntry, reason = "invalid_index")
                null
            }
            is ResolvedResolution -> {
                logMetricWithDetail(
                    Sdk.SDKMetric.SDKMetricType.EMBEDDED_BROWSER_REQUEST,
                    source,
                    logEntry,
                    detail = null,
                )
                resolution.config
            }
        }

    fun logStoreRuleError(
        policy: StoreConfig,
        source: AdContext,
        logEntry: LogEntry?,
    ) {
        // A pattern error wins over a missing inline-install URL, and with neither the function
        // returns without logging. For a pattern without a URL, the description becomes
        // source=<label>;mode=inline_install;reason=missing_ii_url.
        val reason =
            when {
                policy.patternError != null -> "invalid_pattern"
                policy.pattern != null && policy.inlineInstallUrl == null -> "missing_ii_url"
                else -> return
            }
        logError(
            Sdk.SDKError.Reason.EMBEDDED_BROWSER_INVALID_STORE_RULE,
            source,
            logEntry,
            detail = "mode=inline_install;reason=$reason",
        )
    }

    /**
     * A null or empty detail leaves just source=<label>; otherwise the detail follows a semicolon,
     * so detail reason=x gives source=<label>;reason=x.
     */
    fun describeSource(
        source: AdContext,
        detail: String?,
    ): String =
        if (detail.isNullOrEmpty()) {
            "source=${source.label()}"
        } else {
            "source=${source.label()};$detail"
        }
}
