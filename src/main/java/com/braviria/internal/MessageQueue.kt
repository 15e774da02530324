/*
 * Keeps outgoing requests as files, one Base64-encoded JSON message each, in a SendingQueue folder
 * inside the app's private braviria directory. Listing, reading, replacing and adding messages are
 * handed to helper classes that receive this queue, so they reach its mutex and its lazily created
 * directory.
 */
package com.braviria.internal

import android.content.Context
import android.util.Base64
import java.io.File
import kotlinx.coroutines.sync.Mutex

internal class MessageQueue(ctx: Context) {
    @Suppress("ConstPropertyName")
    companion object {
        private const val directoryName = "braviria"
        private const val queueName = "SendingQueue"

        private fun getQueueDirectory(ctx: Context): File {
            // getDir creates the private directory when absent; mkdirs adds the SendingQueue
            // subfolder.
            val file = File(ctx.getDir(directoryName, Context.MODE_PRIVATE), queueName)
            if (!file.exists()) {
                file.mkdirs()
            }
            return file
        }

        /**
         * Serialises the request to JSON and Base64-encodes it without line wraps; any exception
         * is logged and turned into false.
         */
        fun writeMessage(file: File, pm: PendingRequest): Boolean = try {
            FileUtils.writeFileBytes(
                file,
                Base64.encode(pm.toJson().toString().toByteArray(), Base64.NO_WRAP)
            )
        } catch (e: Exception) {
            AdsLogger.NETWORK.log(e) { "Couldn't store message" }
            false
        }
    }

    val mutex = Mutex()

    /**
     * Created on first access, so no directory is made until a message is used.
     */
    val directory = lazy { getQueueDirectory(ctx) }

    fun deleteMessage(id: String) {
        FileUtils.deleteFile(File(directory.value, id))
    }

    suspend fun readAll(): List<String> = CachedFileListing(this).list()

    suspend fun readFailureMessage(name: String): PendingRequest? = CachedMessageReader(this, name).read()

    fun delete(name: String) = deleteMessage(name)

    suspend fun writeMessage(name: String, message: PendingRequest): Boolean = CacheFileReplacer(this, name, message).replace()

    suspend fun enqueue(message: PendingRequest): String? = MessageStorer(this, message).store()
}
