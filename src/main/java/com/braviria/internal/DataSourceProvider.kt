/*
 * Provider whose get wraps the current BraviriaConfig in a new AdConfig on each call and passes it
 * to e_2.d.
 */
package com.braviria.internal

import com.braviria.BraviriaConfig
import r4.c_2
import r4.e_2

internal class DataSourceProvider(
    module: SdkModule,
    private val configProvider: c_2<BraviriaConfig>,
) : c_2<AdConfig> {

    override fun get() = e_2.d(AdConfig(configProvider.get()))
}
