/*
 * Creates view models for the lifecycle library from a map of providers keyed by class.
 */
package com.braviria.internal

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Provider

internal class ViewModelFactory(
    private val creators: Map<Class<*>, @JvmSuppressWildcards Provider<ViewModel>>,
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // An exact key wins. Otherwise the first registered subclass of the requested class is
        // used, in map iteration order.
        val creator = creators[modelClass]
            ?: creators.entries.firstOrNull {
                modelClass.isAssignableFrom(it.key)
            }?.value
            ?: throw IllegalArgumentException("Unknown model class $modelClass")
        // Any failure from the provider is rethrown wrapped in a RuntimeException.
        try {
            val product = creator.get()
            return product as T
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }
}
