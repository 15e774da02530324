package com.braviria.internal

import android.content.Context
import java.io.File

internal class AdsCacheDirProvider(
    private val dirSource: StorageModule,
    private val contextProvider: r4.c_2<Context>
) : r4.c_2<File> {
    override fun get(): File {
        // The context is fetched on each call.
        return provideAdsDir(dirSource, contextProvider.get())
    }

    companion object {

        @JvmStatic
        fun provideAdsDir(dirSource: StorageModule, context: Context): File {
            // {context.getDir("braviria")}
            // |---ads
            val cacheRootDir = context.getDir("braviria", Context.MODE_PRIVATE)
            val adsDir = File(cacheRootDir, "ads")
            // The directory tree is created on first use and reused on later calls.
            if (!adsDir.exists()) {
                adsDir.mkdirs()
            }
            return r4.e_2.d(adsDir)
        }
    }
}
