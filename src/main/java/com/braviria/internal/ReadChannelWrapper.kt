/*
 * Replaces an outgoing response's body with another byte channel and keeps its metadata. Type,
 * length, status and headers are copied once at construction, while properties pass through live
 * to the wrapped content.
 */
package com.braviria.internal

import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.OutgoingContent
import io.ktor.util.AttributeKey
import io.ktor.utils.io.ByteReadChannel

internal class ReadChannelWrapper(
    private val originalContent: OutgoingContent,
    private val channel: ByteReadChannel,
) : OutgoingContent.ReadChannelContent() {
    private val type = originalContent.contentType

    private val length = originalContent.contentLength

    private val statusCode = originalContent.status

    private val responseHeaders = originalContent.headers

    override val contentLength: Long? get() = length

    override val contentType: ContentType? get() = type

    override val status: HttpStatusCode? get() = statusCode

    override val headers: Headers get() = responseHeaders

    /**
     * Reads and writes go straight to the wrapped content, so an attribute set here is visible
     * there too.
     */
    override fun <T : Any> getProperty(key: AttributeKey<T>): T? = originalContent.getProperty(key)

    override fun <T : Any> setProperty(key: AttributeKey<T>, value: T?) {
        originalContent.setProperty(key, value)
    }

    /**
     * Returns the same channel on every call, so the body can be consumed only once.
     */
    override fun readFrom(): ByteReadChannel = channel
}
