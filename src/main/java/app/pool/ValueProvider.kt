package app.pool

/**
 * Gives a scope the value for its key.
 */
interface ValueProvider<T> {
    val key: SimplePool

    fun getValue(): T
}
