/*
 * Defines an abstract lookup contract, sealed so that only subclasses in this package and module
 * can implement it.
 */
package s6

import kotlin.reflect.KClass
import kotlinx.serialization.KSerializer
import app.serialization.c_2
import app.serialization.l_2

/**
 * Looks up contextual and polymorphic serializers.
 */
sealed class b_2 {

    abstract fun a(module: d_2)
    /**
     * The type-argument list defaults to empty, so a non-generic class can be looked up by its
     * class alone.
     */
    abstract fun getContextual(
        kClass: KClass<*>,
        typeArgumentsSerializers: List<KSerializer<*>> = emptyList()
    ): KSerializer<*>?

    abstract fun d(): Boolean
    abstract fun e(baseClass: KClass<*>, serializedClassName: String): c_2<*>?
    abstract fun f(baseClass: KClass<*>, value: Any): l_2<*>?
}
