/*
 * Dagger-style provider that builds a new UserIdProvider from the current BraviriaParams on each
 * get(), with no caching.
 */
package com.braviria.internal

import com.braviria.BraviriaParams
import dagger.internal.Preconditions
import javax.inject.Provider

class ParamsInstanceProvider(
    instance: AppModule,
    ads: Provider<BraviriaParams>,
) : Provider<UserIdProvider> {

    val ads: Provider<BraviriaParams> = ads

    override fun get(): UserIdProvider {
        val params = ads.get()
        return Preconditions.checkNotNullFromProvides(UserIdProvider(params))
    }

}
