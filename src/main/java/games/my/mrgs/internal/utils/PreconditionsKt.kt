/*
 * Requires that a char sequence is non-null and non-empty, else throws IllegalArgumentException,
 * and returns it typed as non-null.
 */
package games.my.mrgs.internal.utils

import androidx.annotation.Keep

@Keep
fun <T : CharSequence> T?.requireNotEmpty(): T {
    require(this != null && this.isNotEmpty())
    return this
}

@Keep
inline fun <T : CharSequence> T?.requireNotEmpty(lazyMessage: () -> Any): T {
    require(this != null && this.isNotEmpty(), lazyMessage)
    return this
}
