/*
 * Each get() passes the provided context's lazyPreferences() through e_2.d and returns the
 * resulting Lazy.
 */
package com.braviria.internal

import android.content.Context
import r4.c_2
import r4.e_2

internal class ContextInfoProvider(module: SdkModule, private val contextProvider: c_2<Context>) :
	c_2<Lazy<*>> {

	override fun get(): Lazy<*> {
		return e_2.d(contextProvider.get().lazyPreferences())
	}
}
