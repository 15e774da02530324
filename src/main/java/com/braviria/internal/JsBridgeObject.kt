/*
 * Base for objects exposed to WebView JavaScript. The @JavascriptInterface toString lets page
 * scripts read the className that the subclass passes in.
 */
package com.braviria.internal

import android.webkit.JavascriptInterface

internal abstract class JsBridgeObject(protected val className: String) {

    @JavascriptInterface
    override fun toString(): String {
        return className
    }

}
