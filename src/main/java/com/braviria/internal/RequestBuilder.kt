/*
 * Builds a Ktor request from a PendingRequest. It resolves the target URL, appends non-null GET
 * params as a query and converts the method by its text. It then adds the device user agent, a
 * JSON body for POST params, and optionally one timeout for all three limits.
 */
package com.braviria.internal

import android.net.Uri
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.timeout
import io.ktor.client.request.headers
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import com.braviria.internal.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.takeFrom
import org.json.JSONObject
import java.net.URL

internal class RequestBuilder(
  private val config: AdConfig,
  private val device: DeviceInfo,
) {
  private val trailingSlashRegex = "/+$".toRegex()
  private val slashTrimRegex = "^/+|/+$".toRegex()

  fun createRequest(message: PendingRequest) = request {
    url.takeFrom(
      if (message.type == RequestSource.CUSTOM_URL) {
        message.url!!.appendQuery(message)
      } else {
        Uri.parse(
          config.baseUrl.let {
            // A base URL without a scheme defaults to https.
            if (it.startsWith("http://") || it.startsWith("https://")) it else "https://$it"
          },
        ).buildUpon()
          .appendEncodedPath(slashTrimRegex.replace(config.basePath, ""))
          .appendEncodedPath(slashTrimRegex.replace(message.path as String, ""))
          .build().toString().let { URL(it) }.appendQuery(message)
      },
    )

    method = io.ktor.http.HttpMethod.parse(message.method.toString())

    headers {
      applyHeaders()
    }

    // A body is sent only for POST with params, so postParams on other methods are ignored.
    if (message.method == HttpMethod.POST && message.postParams.isNotEmpty()) {
      setBody(JSONObject(message.postParams).toString())
      contentType(ContentType.Application.Json)
    }

    message.timeout?.let { millis ->
      timeout {
        timeout(millis)
      }
    }
  }

  private fun URL.appendQuery(message: PendingRequest): URL =
    if (message.getParams.isEmpty()) {
      this
    } else {
      val uri = Uri.parse(this.toString())
      val query = uri.encodedQuery
      // No query gives "?", a trailing "&" needs nothing, and otherwise "&" is used. For example,
      // ...?a=1 plus b=2 becomes ...?a=1&b=2.
      val separator = if (query == null || query.isEmpty()) {
        "?"
      } else {
        if (query.endsWith("&")) {
          ""
        } else {
          "&"
        }
      }
      // Null-valued params are dropped before encoding.
      URL("${uri}${separator}${UrlQueryEncoder.buildMapQuery(message.getParams.filterValues { it != null }.mapValues { it.value!! }, null)}")
    }

  private fun HeadersBuilder.applyHeaders() {
    append(HttpHeaders.UserAgent, device.userAgent())
  }

  private fun HttpTimeoutConfig.timeout(millis: Long) {
    connectTimeoutMillis = millis
    socketTimeoutMillis = millis
    requestTimeoutMillis = millis
  }
}
