/*
 * Reads the assets of the Context from contextProvider and passes them through r4.e_2.d.
 */
package com.braviria.internal

import android.content.Context

class AssetManagerProvider(module: AppModule, private val contextProvider: r4.c_2) : r4.c_2 {
    override fun get() = r4.e_2.d((contextProvider.get() as Context).assets)
}
