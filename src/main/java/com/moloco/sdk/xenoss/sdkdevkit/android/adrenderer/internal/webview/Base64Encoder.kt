/*
 * Base64-encodes the trimIndent form of the text without padding; without NO_WRAP, Android still
 * inserts line breaks.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview

import android.util.Base64

internal class Base64Encoder : TextEncoder {
    override fun encodeBase64(content: String): String {
        return Base64.encodeToString(content.trimIndent().toByteArray(), Base64.NO_PADDING)
    }
}
