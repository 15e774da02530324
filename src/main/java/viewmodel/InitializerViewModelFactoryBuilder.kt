/*
 * Collects class and initializer pairs in insertion order and hands a copied array of them to a
 * new factory on each build, so later additions do not change factories already built.
 */
package viewmodel

import androidx.lifecycle.G_2
import androidx.lifecycle.I_2
import kotlin.reflect.KClass
import viewmodel.a_2
import viewmodel.f_2

class InitializerViewModelFactoryBuilder {
    private val initializers = mutableListOf<f_2>()

    fun addInitializer(clazz: KClass<*>, initializer: (a_2) -> G_2) {
        initializers.add(f_2(clazz.java, initializer))
    }

    fun build(): I_2.b_2 {
        return InitializerViewModelFactory(*initializers.toTypedArray())
    }
}
