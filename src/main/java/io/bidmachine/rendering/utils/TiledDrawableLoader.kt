/*
 * Turns a base64 image string into a drawable that tiles its bitmap. Null input, a null from any
 * decode step, or any thrown exception all give null.
 */
package io.bidmachine.rendering.utils

import android.content.Context
import android.graphics.Shader
import android.graphics.drawable.Drawable
import io.bidmachine.util.BitmapUtils
import io.bidmachine.util.ClassCaster

internal object TiledDrawableLoader {

    fun loadTiledDrawable(context: Context, base64: String?): Drawable? {
        // runCatching with getOrElse converts any exception thrown while decoding into a null
        // result.
        return runCatching {
            if (base64 != null) {
                // Each step runs only if the one before it gave non-null: extract the encoded
                // part, decode it to bytes, decode a bitmap, wrap it as a drawable.
                ClassCaster.extractBase64(base64)?.let { encodedData ->
                    ClassCaster.decodeBase64(encodedData, 0)?.let { decodedBytes ->
                        BitmapUtils.decodeBitmap(decodedBytes)?.let { bitmap ->
                            val drawable = BitmapUtils.toDrawable(bitmap, context)
                            val tileMode = Shader.TileMode.REPEAT
                            // REPEAT on both axes tiles the bitmap across larger bounds.
                            drawable?.setTileModeXY(tileMode, tileMode)
                            drawable
                        }
                    }
                }
            }  else {
                null
            }
        }.getOrElse {
            null
        }
    }
}
