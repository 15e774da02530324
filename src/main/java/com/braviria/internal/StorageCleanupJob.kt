/*
 * Returns a job that holds the queue's mutex while it works. It first deletes zero-length files,
 * then renames each leftover .tmp file to its name without .tmp, or deletes it when that target
 * already exists.
 */
package com.braviria.internal

import java.io.File
import java.io.FileFilter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * Removes empty files and finishes interrupted writes of temporary files.
 * Returns null when the directory can't be listed.
 */
internal fun MessageQueue.prepareStorageJob(): suspend CoroutineScope.() -> Unit? = {
  mutex.withLock {
    try {
      directory.value.listFiles(FileFilter { it.isEmptyFile() })?.forEach { file ->
        FileUtils.deleteFile(file)
      }
      directory.value.listFiles(FileFilter { it.isTmpFile() })?.let { files ->
        for (file in files) {
          // Each file has its own catch, so a failed delete or rename is logged and the loop moves
          // on to the next file.
          try {
            val target = File(directory.value, file.name.replace(".tmp", ""))
            if (target.exists()) {
              FileUtils.deleteFile(file)
            } else {
              FileUtils.renameFile(file, target)
            }
          } catch (e: Exception) {
            AdsLogger.NETWORK.error(e) { "Couldn't prepare storage file $file" }
          }
        }
      }
    } catch (e: Exception) {
      AdsLogger.NETWORK.error(e) { "Couldn't prepare storage" }
      Unit
    }
  }
}

private fun File.isEmptyFile(): Boolean = isFile && exists() && length() <= 0

private fun File.isTmpFile(): Boolean = isFile && exists() && name.endsWith(".tmp")
