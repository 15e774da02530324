package com.braviria

/**
 * Marks declarations that only the mediation adapters shipped with the SDK are meant to use.
 */
@Retention(AnnotationRetention.BINARY)
public annotation class InternalAPI
