package app.pool

/**
 * Each call builds a distinct instance, and lookups compare it by identity.
 */
fun createPool(defaultFactory: () -> Any?): SimplePool {
    return SimplePool(defaultFactory)
}
