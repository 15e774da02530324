/*
 * Reads a whole asset file as UTF-8 text; the use block closes the reader even when reading
 * throws.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview

import android.content.Context

internal class AssetFileReader(
    private val context: Context,
) : AssetReader {
    override fun readAssetFile(fileName: String): String {
        return context.assets.open(fileName).bufferedReader().use {
            it.readText()
        }
    }
}
