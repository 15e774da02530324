package com.braviria.internal

/**
 * JS-sourced. The collector opens this URI through the fragment's uriHandler.
 */
internal class OpenUriEvent(source: AdSourceType, val uri: String) : AdEvent(source)
