/*
 * Streams an HTTP response body into a target file and logs completion. On any failure it removes
 * the file only if the shared flag says the loader created it. It then rethrows cancellation
 * unchanged and wraps other errors in DownloadException with the source URL.
 */
package com.braviria.internal

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.exhausted
import io.ktor.utils.io.readRemaining
import kotlinx.io.asSink
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal class ResourceFileWriter(
    private val targetFile: File,
    private val fileCreated: Ref.BooleanRef,
    private val sourceUrl: URL
) {

    suspend fun write(response: HttpResponse) {
        try {
            val channel = response.call.body<ByteReadChannel>()
            // FileOutputStream truncates the file, and the loop reads until the channel is
            // exhausted, copying each chunk to the sink.
            FileOutputStream(targetFile).asSink().use { sink ->
                while (!channel.exhausted()) {
                    channel.readRemaining().transferTo(sink)
                }
            }

            AdsLogger.NETWORK.log { completedMessage(sourceUrl, targetFile) }
        } catch (e: Exception) {
            // A file that existed before the download is left in place, so only a file this
            // download made is removed.
            if (fileCreated.element) {
                if (targetFile.exists()) {
                    FileUtils.deleteFile(targetFile)
                }
            }
            // Cancellation passes through unwrapped so that coroutine cancellation still
            // propagates.
            if (e is CancellationException) throw e
            throw DownloadException(sourceUrl.toString(), e)
        }
    }

    companion object {
        private fun completedMessage(url: URL, file: File): String {
            return "Completed loading file from: $url to $file"
        }
    }
}
