/*
 * Builds a ScopeKey around the given default-value factory.
 */
package app.pool

fun createScopeKey(defaultFactory: () -> Any?): ScopeKey {
    return ScopeKey(defaultFactory)
}
