package games.my.support.internal

/**
 * Marks code that coverage reports leave out (logging helpers, trivial exceptions).
 */
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.BINARY)
annotation class NoCoverage
