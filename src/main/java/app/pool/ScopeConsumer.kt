package app.pool

/**
 * Is handed the scope it is attached to, and reads the values that providers above it give.
 */
interface ScopeConsumer {
    fun attach(scope: ScopeLookup)
}
