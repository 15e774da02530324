/*
 * Sealed base that holds a function producing a value or null.
 */
package app.pool

sealed class LazyFactory(val factory: () -> Any?)
