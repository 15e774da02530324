package com.braviria.internal

internal class RepositoryProviderFactory(

    @Suppress("UNUSED_PARAMETER")
    scope: UseCaseModule,

    private val repositoryProvider: PrefetchUseCaseProvider,

) : r4.c_2<AdsCenterScope> {

    /**
     * Each call fetches from the provider again and builds a new AdsCenterScope.
     */
    override fun get(): AdsCenterScope {
        val repository = repositoryProvider.get()
        return r4.e_2.d(AdsCenterScope(repository))
    }
}
