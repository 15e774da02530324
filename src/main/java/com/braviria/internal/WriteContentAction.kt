/*
 * Pairs outgoing HTTP content with the byte channel it is for. execute hands the content to b_2.a.
 */
package com.braviria.internal

import android.support.v4.media.session.b_2
import io.ktor.http.content.OutgoingContent
import io.ktor.utils.io.ByteChannel

internal class WriteContentAction(
    private val content: OutgoingContent,
    private val channel: ByteChannel,
) {

    suspend fun execute() {
        b_2.a(content)
        throw NullPointerException()
        channel.k()
    }
}
