package com.moloco.sdk.internal.error.crash.data.network

import java.net.URI

/**
 * The envelope URL and the `X-Sentry-Auth` header value derived from a Sentry DSN.
 */
internal class SentryDsn private constructor(
    val envelopeUrl: String,
    val authHeader: String
) {
    companion object {
        /**
         * Parses a Sentry DSN (`<scheme>://<publickey>@<host>[:port]/<projectId>`).
         * Returns null for any malformed input instead of throwing.
         */
        fun parse(dsn: String?): SentryDsn? {
            val raw = dsn?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            return try {
                val uri = URI(raw)
                // userInfo includes any ":secret" part, which then goes into the header with the
                // key.
                val key = uri.userInfo?.takeIf { it.isNotBlank() } ?: return null
                val host = uri.host?.takeIf { it.isNotBlank() } ?: return null
                val scheme = uri.scheme?.takeIf { it.isNotBlank() } ?: return null
                // Only the last path segment counts, so the path "/sub/42" gives project "42".
                val projectId = uri.path.trim('/').substringAfterLast('/')
                    .takeIf { it.isNotBlank() } ?: return null
                // URI reports -1 when no port is given; an explicit port is kept.
                val authority = if (uri.port != -1) "$host:${uri.port}" else host
                val envelopeUrl = "$scheme://$authority/api/$projectId/envelope/"
                val authHeader = "Sentry sentry_key=$key, sentry_version=7"
                SentryDsn(envelopeUrl, authHeader)
            } catch (e: Exception) {
                null
            }
        }
    }
}
