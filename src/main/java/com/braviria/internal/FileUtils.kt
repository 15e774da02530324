/*
 * Helpers for the app's private preferences and for basic file work. Each file helper catches the
 * errors it handles, logs them and returns a neutral value such as false or an empty array, so
 * callers get a result instead of an exception.
 */
package com.braviria.internal

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.io.IOException

internal object FileUtils {

    private const val BRAVIRIA_PREFERENCES = "braviria"

    /**
     * The preferences are opened only when the lazy value is first read, and the same instance is
     * reused afterwards.
     */
    fun lazyPreferences(context: Context): Lazy<SharedPreferences> = lazy { getPreferences(context) }

    fun getPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(BRAVIRIA_PREFERENCES, Context.MODE_PRIVATE)
    }

    /**
     * An empty array is returned both for an empty file and for a failed read, so callers cannot
     * tell the two apart.
     */
    fun readFileBytes(file: File): ByteArray =
        try {
            file.readBytes()
        } catch (exception: Exception) {
            AdsLogger.CORE.log(exception) { "Couldn't write file as bytes" }
            ByteArray(0)
        }

    fun writeFileBytes(file: File, data: ByteArray): Boolean =
        try {
            file.writeBytes(data)
            true
        } catch (exception: Exception) {
            AdsLogger.CORE.log(exception) { "Couldn't write file" }
            false
        }

    /**
     * copyTo does not overwrite by default, so an existing destination throws and is only logged.
     * Only IOException is caught here; other exceptions reach the caller.
     */
    fun copyFile(file: File, dest: File) {
        try {
            file.copyTo(dest).exists()
        } catch (exception: IOException) {
            AdsLogger.CORE.log(exception) { "Couldn't copy file" }
        }
    }

    /**
     * With the default handler, copy errors are thrown, which leads here to a logged false.
     */
    fun copyDirectory(source: File, dest: File): Boolean =
        try {
            source.copyRecursively(dest)
        } catch (exception: IOException) {
            AdsLogger.CORE.log(exception) { "Couldn't copy directory" }
            false
        }

    fun renameFile(source: File, dist: File): Boolean =
        try {
            source.renameTo(dist)
        } catch (exception: Exception) {
            AdsLogger.CORE.log(exception) { "Couldn't rename file $source to $dist" }
            false
        }

    fun deleteFile(file: File): Boolean =
        try {
            file.delete()
        } catch (exception: Exception) {
            AdsLogger.CORE.log(exception) { "Couldn't delete file" }
            false
        }

    /**
     * A missing path gives false. An existing plain file still passes this check and is deleted by
     * deleteRecursively.
     */
    fun deleteDirectory(dir: File): Boolean =
        try {
            if (!dir.exists() && !dir.isDirectory) {
                false
            } else {
                dir.deleteRecursively()
            }
        } catch (exception: Exception) {
            AdsLogger.CORE.log(exception) { "Couldn't delete directory" }
            false
        }
}
