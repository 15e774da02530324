/*
 * A key that passes its default factory to LazyFactory as its factory.
 */
package app.pool

class ScopeKey(defaultFactory: () -> Any?): LazyFactory(defaultFactory)
