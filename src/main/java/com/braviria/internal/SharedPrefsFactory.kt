/*
 * A dependency factory that wraps whatever LazyPrefsFactory returns in a new PrefsHolder on each
 * get() call.
 */
package com.braviria.internal

import di.Factory
import di.Preconditions

internal class SharedPrefsFactory(
    module: ServiceModule,
    private val prefsProvider: LazyPrefsFactory
) : Factory<PrefsHolder> {

    override fun get(): PrefsHolder {
        return Preconditions.checkNotNull(PrefsHolder(prefsProvider.get()))
    }

}
