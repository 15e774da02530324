package com.braviria.internal

/**
 * JS-sourced. The collector opens this URI through the fragment's uriHandler.
 */
internal class OpenUriEvent(val uri: String) : AdEvent(AdSourceType.JS)
