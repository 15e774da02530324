/*
 * Returns the root of shared external storage, or null: Android 11 (API R) and later read
 * StorageManager's primary volume directory, and older releases use Environment's legacy
 * directory.
 */
package com.unity3d.ads.core.utils

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import java.io.File

fun getExternalStorageDir(
    context: Context
): File? {
    return if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        primaryStorageVolumeDir(context)
    } else {
        legacyExternalStorageDir()
    }
}

fun primaryStorageVolumeDir(context: Context): File? {
    val storageManager = context.getSystemService(StorageManager::class.java)
    val primaryVolume = storageManager?.primaryStorageVolume
    return primaryVolume?.directory
}

fun legacyExternalStorageDir(
): File? {
    val state = Environment.getExternalStorageState()
    return when (state) {
        // Read-only media still returns the directory; any other state returns null.
        Environment.MEDIA_MOUNTED, Environment.MEDIA_MOUNTED_READ_ONLY -> Environment.getExternalStorageDirectory()
        else -> null
    }
}
