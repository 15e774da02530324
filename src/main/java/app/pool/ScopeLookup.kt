package app.pool

/**
 * Looks up the value that the scope holds for a key; null when it holds none.
 */
interface ScopeLookup {
    fun lookup(key: ScopeKey): Any?
}
