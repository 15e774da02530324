/*
 * A singleton function object that returns a new DefaultObject on every invocation.
 */
package com.braviria.internal

internal object ObjectFactory : () -> DefaultObject {
    override fun invoke(): DefaultObject = DefaultObject()
}
