package com.braviria.internal

internal class NetworkStatsProvider(
    module: SdkModule,
    private val statsProvider: r4.f_2<PrefsHolder>
) : r4.c_2<HttpRequestSender2> {

    /**
     * Builds a new HttpRequestSender2 around the current PrefsHolder on each call.
     */
    override fun get(): HttpRequestSender2 {
        val networkStatsProvider = statsProvider.get()
        return r4.e_2.d(HttpRequestSender2(networkStatsProvider))
    }
}
