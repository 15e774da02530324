/*
 * Adds one request to the MessageQueue while holding its mutex and returns the new file name, or
 * null when storing fails.
 */
package com.braviria.internal

import java.io.File
import kotlinx.coroutines.sync.withLock

internal class MessageStorer(private val queue: MessageQueue, private val pm: PendingRequest) {

    suspend fun store(): String? = queue.mutex.withLock {
        var file: File? = null
        var tmpFile: File? = null
        try {
            // Names come from the current time; a clash appends "1" until free, so a taken 1000
            // becomes 10001.
            var name = System.currentTimeMillis().toString()
            file = File(queue.directory.value, name)
            while (file!!.exists()) {
                name += "1"
                file = File(queue.directory.value, name)
            }
            tmpFile = File(queue.directory.value, "$name.tmp")

            // Write to a temporary file first, then move it to its final name.
            check(MessageQueue.writeMessage(tmpFile, pm)) { "write message($name) to $tmpFile failed" }
            check(FileUtils.renameFile(tmpFile, file!!)) { "write message failed, couldn't rename $tmpFile to $file" }
            name
        } catch (e: Exception) {
            // On any failure both the final and temporary files are deleted, so no partial message
            // stays queued.
            AdsLogger.NETWORK.log(e) { "Couldn't store message" }
            file?.let(FileUtils::deleteFile)
            tmpFile?.let(FileUtils::deleteFile)
            null
        }
    }
}
