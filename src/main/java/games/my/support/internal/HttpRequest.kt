/*
 * Builds an immutable HTTP request from a RequestBuilder lambda and runs it with
 * HttpURLConnection, reporting the outcome to a ResultListener. enqueue hands executeRequest to
 * ThreadUtils.async. executeRequest opens and configures the connection, picks a content type by
 * method and calls getResponse. getResponse writes any body, logs the request, reads the status
 * code on a separate task with a 30 second limit, then reads and logs the response text. Failures
 * during execution reach the listener through onError instead of being thrown, and once a
 * connection is opened it is disconnected in finally.
 */
package games.my.support.internal

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

internal class HttpRequest internal constructor(builder: RequestBuilder.() -> Unit) {

    val url: URL
    val method: HttpMethod
    val contentType: ContentType?
    val headers: List<Pair<String, String>>
    val body: AttachmentPayload?

    fun enqueue(callback: ResultListener) {
        ThreadUtils.async(false) { executeRequest(this, callback) }
    }

    private fun getResponse(connection: HttpURLConnection, contentType: ContentType): HttpResponse {
        // Captured before the body is written, because writing to the output stream connects, and
        // after that HttpURLConnection refuses to return request properties.
        var requestProperties: Map<String, List<String>> = connection.requestProperties

        val body = body
        if (body != null) {
            connection.doOutput = true
            connection.addRequestProperty("Content-Type", contentType.toString())

            // Re-read so the logged headers include Content-Type, while the output stream is still
            // unopened.
            requestProperties = connection.requestProperties
            connection.outputStream.write(body.content, 0, body.attachmentId)
            // Close failures are swallowed so they do not abort the request before the response is
            // read.
            try {
                connection.outputStream.close()
            } catch (_: Throwable) {
            }
        }

        logRequestHeaders(connection, requestProperties)

        // getResponseCode blocks until the server answers, so it runs as a FutureTask on another
        // thread. get waits at most 30000 ms; a timeout or a failure inside the task is thrown
        // from get and ends up in onError.
        val callResponseCode: Callable<Int> = Callable { readResponseCode(connection) }
        val responseCodeRead = FutureTask(callResponseCode)

        ThreadUtils.async(false, responseCodeRead)

        val connectionTimeout = 30000
        val code = responseCodeRead.get(connectionTimeout.toLong(), TimeUnit.MILLISECONDS)

        // HttpURLConnection returns -1 when the reply is not valid HTTP.
        if (code == -1) {
            throw IOException("Could not retrieve response code from HttpUrlConnection.")
        }
        val responseMessage = connection.responseMessage
        // Statuses below 400 are read from inputStream, and error statuses from errorStream.
        val inputStream = if (code < HttpURLConnection.HTTP_BAD_REQUEST) connection.inputStream else connection.errorStream
        // The whole body is read into memory as one string, and use closes the stream.
        val content = inputStream.bufferedReader().use { it.readText() }
        logResponse(connection, content)
        return HttpResponse(code, responseMessage, content)
    }

    /**
     * Logs the request line, each captured header, a blank separator, the body bytes converted by
     * ByteArrayOutputStream.toString with the default charset, and an end marker.
     */
    private fun logRequestHeaders(connection: HttpURLConnection, map: Map<String, List<String?>>?) =
            Logger.log(TAG) { "--> ${connection.requestMethod} ${connection.url}" }.also {
                map?.forEach { Logger.log(TAG) { "${it.key}: ${it.value}" } }
                Logger.log(TAG) { " " }
                body?.let { payload ->
                    ByteArrayOutputStream().use {
                        it.write(payload.content, 0, payload.attachmentId)
                        Logger.log(TAG) { it.toString() }
                    }
                }
                Logger.log(TAG) { "--> END ${connection.requestMethod}" }
            }

    init {
        val requestBuilder = RequestBuilder()
        builder(requestBuilder)
        // requireNotNull throws IllegalArgumentException from the constructor when the builder set
        // no url.
        url = requireNotNull(requestBuilder.url)
        method = requestBuilder.method
        contentType = requestBuilder.contentType
        // toList copies the headers, so later changes to the builder's collection do not reach
        // this request.
        headers = requestBuilder.headers.toList()
        body = requestBuilder.body
    }

    companion object {
        private fun executeRequest(request: HttpRequest, callback: ResultListener) {
            val connection = try {
                (request.url.openConnection() as HttpURLConnection).apply {
                    // Uses the JVM-wide redirect default rather than a per-request setting.
                    instanceFollowRedirects = HttpURLConnection.getFollowRedirects()
                    connectTimeout = 30000
                    readTimeout = 30000
                    useCaches = false
                    requestMethod = request.method.toString()

                    // addRequestProperty appends rather than replaces, so caller headers with the
                    // same name add further values after this one.
                    addRequestProperty("Connection", "close")
                    request.headers.forEach { addRequestProperty(it.first, it.second) }
                }
            } catch (t: Throwable) {
                // A failure while opening or configuring is reported, and nothing else runs
                // because there is no connection to disconnect.
                return callback.onError(t)
            }

            try {
                val response = when (request.method) {
                    HttpMethod.GET -> request.getResponse(connection, MediaTypes.TEXT_PLAIN)
                    // A POST with a body always uses APPLICATION_JSON. Without a body it falls
                    // back to the builder's contentType, and if that is also null, requireNotNull
                    // throws into onError.
                    HttpMethod.POST -> request.getResponse(connection, requireNotNull(request.body?.let { MediaTypes.APPLICATION_JSON } ?: request.contentType))
                    HttpMethod.DELETE -> request.getResponse(connection, MediaTypes.TEXT_PLAIN)
                    else -> throw IOException("Unknown request method: ${request.method}")
                }
                // An exception thrown by onResult is caught below and delivered to onError as
                // well.
                callback.onResult(response)
            } catch (t: Throwable) {
                callback.onError(t)
            } finally {
                try {
                    connection.disconnect()
                } catch (_: Throwable) {
                }
            }
        }

        private const val TAG = "HTTP"

        // region
        @NoCoverage
        private fun responseSeparator() = " "

        @NoCoverage
        private fun readResponseCode(connection: HttpURLConnection): Int = connection.responseCode

        @NoCoverage
        private fun identity(value: String) = value

        @NoCoverage
        private fun formatResponseHeader(it: Map.Entry<String?, List<String>?>) = "${it.key}: ${it.value}"

        @NoCoverage
        private fun logResponseLine(connection: HttpURLConnection) = "<-- ${connection.responseCode} ${connection.responseMessage.orEmpty()} ${connection.url}"

        @NoCoverage
        private fun logResponseEnd() = "<-- END HTTP"

        @NoCoverage
        private fun logResponse(connection: HttpURLConnection, content: String?) =
                Logger.log(TAG) { logResponseLine(connection) }.also {
                    // HttpURLConnection lists the status line under a null key, so it is skipped
                    // here because logResponseLine already printed it.
                    connection.headerFields.forEach {
                        if (it.key != null)
                            Logger.log(TAG) { formatResponseHeader(it) }
                    }
                    Logger.log(TAG) { responseSeparator() }
                    content?.let { Logger.log(TAG) { identity(it) } }
                    Logger.log(TAG) { logResponseEnd() }
                }
        // endregion
    }
}
