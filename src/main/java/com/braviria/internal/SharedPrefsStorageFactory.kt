/*
 * A dependency factory that builds a new ConsentManager on each get() call from whatever
 * ConsentPrefsFactory returns.
 */
package com.braviria.internal

import di.Factory
import di.Preconditions

internal class SharedPrefsStorageFactory(
    module: ServiceModule,
    private val prefsProvider: ConsentPrefsFactory
) : Factory<ConsentManager> {

    override fun get(): ConsentManager {
        return Preconditions.checkNotNull(ConsentManager(prefsProvider.get()))
    }

}
