/*
 * Resolves the ads cache directory, an "ads" folder inside the app's private "braviria" directory,
 * and creates it when it is absent; the Provider form looks up the Context anew on each get.
 */
package com.braviria.internal

import android.content.Context
import javax.inject.Provider
import java.io.File

internal class AdsCacheDirProvider(
    private val dirSource: StorageModule,
    private val contextProvider: Provider<Context>
) : Provider<File> {
    override fun get(): File {
        return provideAdsDir(dirSource, contextProvider.get())
    }

    companion object {

        @JvmStatic
        fun provideAdsDir(dirSource: StorageModule, context: Context): File {
            // {context.getDir("braviria")}
            // |---ads
            val cacheRootDir = context.getDir("braviria", Context.MODE_PRIVATE)
            val adsDir = File(cacheRootDir, "ads")
            // mkdirs also creates any missing parent folder, and it is skipped when the folder
            // already exists.
            if (!adsDir.exists()) {
                adsDir.mkdirs()
            }
            return adsDir
        }
    }
}

/** Where the SDK keeps its files: in the app's private "braviria" directory. */
internal class StorageModule
