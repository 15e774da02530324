/*
 * Resolution failure carrying its reason; toString prints Invalid(reason=<reason>).
 */
package com.vungle.ads.internal.embeddedbrowser

internal data class InvalidResolution(
    val reason: String,
) : Resolution() {
    override fun toString(): String = "Invalid(reason=$reason)"
}
