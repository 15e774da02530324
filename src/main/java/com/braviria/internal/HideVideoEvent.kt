/*
 * Defines a hide-video ad event whose source type is JS.
 */
package com.braviria.internal

internal class HideVideoEvent : AdEvent(AdSourceType.JS)
