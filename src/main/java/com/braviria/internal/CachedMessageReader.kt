/*
 * Loads one stored message by id from the message store's directory and turns it back into a
 * PendingRequest. The file holds base64 text of a JSON object, and reading happens under the
 * store's mutex. Undecodable or empty decoded content deletes the message. Any failure is logged
 * and returns null.
 */
package com.braviria.internal

import android.util.Base64
import java.io.File
import java.io.FileNotFoundException
import kotlin.text.Charsets
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal class CachedMessageReader(
    private val store: MessageQueue,
    private val id: String
) {

    suspend fun read(): PendingRequest? {
        // Other store work that takes the same mutex cannot interleave with this read.
        return store.mutex.withLock {
            try {
                val file = File(store.directory.value, id)
                // A missing file is thrown as FileNotFoundException and caught below, so the
                // caller gets null.
                if (!file.exists()) {
                    throw FileNotFoundException("There is no message by id: $id in cache.")
                }
                val encoded = FileUtils.readFileBytes(file)
                // An empty file is reported but not deleted, unlike undecodable or empty decoded
                // content.
                if (encoded.isEmpty()) {
                    error("There is no data from file: $file")
                }
                // Stored data is base64 decoded to a JSON object and put back into PendingRequest.
                val decodedStr = try {
                    val decodedBytes = Base64.decode(encoded, Base64.NO_WRAP)
                    String(decodedBytes, Charsets.UTF_8)
                } catch (e: Exception) {
                    store.deleteMessage(id)
                    throw e
                }
                if (decodedStr.isEmpty()) {
                    store.deleteMessage(id)
                    error("Content from file is empty: $file")
                }
                val jsonObject = JSONObject(decodedStr)

                PendingRequest(
                    PendingRequest(jsonObject)
                )
            } catch (e: Exception) {
                // Every failure path, including invalid JSON, ends here and returns null instead
                // of throwing.
                AdsLogger.NETWORK.log(e) { readFailureMessage() }
                null
            }
        }
    }

    companion object {
        private fun readFailureMessage(): String {
            return "Couldn't read message from storage"
        }
    }
}
