/*
 * Builds a RequestBuilder from the current AdConfig and DeviceInfo, reading both providers afresh
 * on each get call.
 */
package com.braviria.internal

internal class AdsConfigProvider(
    module: SdkModule,
    private val configProvider: r4.f_2<AdConfig>,
    private val deviceProvider: r4.f_2<DeviceInfo>
) : r4.c_2<RequestBuilder> {

    override fun get(): RequestBuilder {
        val config = configProvider.get()
        val device = deviceProvider.get()
        return r4.e_2.d(RequestBuilder(config, device))
    }
}
