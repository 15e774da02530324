/*
 * Exposes the global DiComponent from ComponentHolder and throws when it is null.
 */
package com.braviria.internal

internal abstract class ComponentProvider {
    companion object {
        @JvmStatic
        fun getComponent(): DiComponent = ComponentHolder.component!!
    }
}
