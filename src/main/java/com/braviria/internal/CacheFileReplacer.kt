/*
 * Replaces an existing cache file in the MessageQueue directory with freshly written content,
 * under the store's shared mutex. It returns true only when the rename, the write and the removal
 * of the moved copy all succeed.
 */
package com.braviria.internal

import java.io.File
import kotlinx.coroutines.sync.Mutex

internal class CacheFileReplacer(
    private val store: MessageQueue,
    private val fileNameArg: String,
    private val expectedChecksum: PendingRequest
) {
    // Moves the current file aside, writes the new content, then removes the moved copy.
    suspend fun replace(): Boolean {
        val mutex = store.mutex
        val fileNameArg = fileNameArg
        // The lock is held for the whole check-rename-write-delete sequence, and the finally block
        // releases it on every early return.
        mutex.lock()
        try {
            val cacheFile = File(store.directory.value, fileNameArg)
            // Only existing files are replaced; a missing file yields false and nothing is
            // written.
            if (!cacheFile.exists()) return false
            val tempFile = File(store.directory.value, "$fileNameArg.tmp")
            // A leftover .tmp file must be removed first, or the rename below could fail.
            if (tempFile.exists() && !FileUtils.deleteFile(tempFile)) {
                return false
            }
            return when {
                // If the write fails, the method returns false and the moved copy stays in place
                // as the .tmp file.
                !FileUtils.renameFile(cacheFile, tempFile) -> false
                !MessageQueue.writeMessage(
                    cacheFile,
                    expectedChecksum
                ) -> false
                else -> FileUtils.deleteFile(tempFile)
            }
        } finally {
            mutex.unlock()
        }
    }
}
