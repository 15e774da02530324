/*
 * Lists the names of regular files in the message store's directory, skipping names ending in
 * .tmp. A missing or unreadable directory yields an empty list.
 */
package com.braviria.internal

import java.io.File

internal class CachedFileListing(
    private val store: MessageQueue
) {

    suspend fun list(): List<String> {
        val filenames = store.directory.value.listFiles { file ->
            isFinishedFile(file)
        }?.map { it.name }
        return filenames ?: emptyList()
    }

    companion object {
        private fun isFinishedFile(file: File): Boolean {
            return file.isFile && file.exists() && !file.name.endsWith(".tmp")
        }
    }
}
