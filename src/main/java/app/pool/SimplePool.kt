package app.pool

/**
 * KeyEventNode uses these instances as keys for scope lookups.
 */
class SimplePool(defaultFactory: () -> Any?): LazyFactory(defaultFactory)
