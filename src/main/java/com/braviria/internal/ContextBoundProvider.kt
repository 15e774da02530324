/*
 * Each get call builds a BillingCountryCodeProvider from the context supplied by contextProvider
 * and passes it through e_2.d before returning it.
 */
package com.braviria.internal

import android.content.Context
import r4.c_2
import r4.e_2

internal class ContextBoundProvider(
    module: SdkModule,
    private val contextProvider: c_2<Context>
) : c_2<BillingCountryCodeProvider> {
    override fun get(): BillingCountryCodeProvider =
        BillingCountryCodeProvider(contextProvider.get())
            .let { e_2.d(it) }
}
