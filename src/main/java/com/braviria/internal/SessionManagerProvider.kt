/*
 * On each get call, builds a SessionManager from the current config, event tracker and preferences
 * values, then passes it through r4.e_2.d before returning it.
 */
package com.braviria.internal

@PublishedApi
internal class SessionManagerProvider(
    module: CoreModule,
    private val configProvider: r4.f_2<AdConfig>,
    private val eventTrackerProvider: r4.a_2<EventTracker>,
    private val preferencesProvider: SharedPreferencesProvider
) : r4.c_2<SessionManager> {

    override fun get(): SessionManager = r4.e_2.d(
        SessionManager(
            configProvider.get(),
            eventTrackerProvider.get(),
            preferencesProvider.get()
        )
    )
}
