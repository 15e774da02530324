package app.pool

/**
 * Gives a scope the value for its key.
 */
interface ValueProvider<T> {
    val key: ScopeKey

    fun getValue(): T
}
