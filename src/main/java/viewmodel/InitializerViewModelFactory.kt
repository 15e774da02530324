/*
 * Creates a view model by invoking, with the given extras, the initializer whose a() equals the
 * requested class, then casting the result to T.
 */
package viewmodel

import androidx.lifecycle.G_2
import androidx.lifecycle.I_2
import viewmodel.a_2
import viewmodel.f_2

@Suppress("UNCHECKED_CAST")
class InitializerViewModelFactory(private vararg val initializers: f_2) :
    I_2.b_2 {

    override fun <T : G_2> create(modelClass: Class<T>, extras: a_2): T {
        var viewModel: G_2? = null
        // There is no early exit, so when several entries match, the last result is kept; a result
        // failing the as? cast counts as none and leads to the exception.
        initializers.forEach {
            if (it.a() == modelClass) {
                viewModel = it.b().invoke(extras) as? G_2
            }
        }
        if (viewModel == null) {
            throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
        } else {
            return viewModel as T
        }
    }
}
