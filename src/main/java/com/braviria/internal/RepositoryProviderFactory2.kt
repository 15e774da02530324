package com.braviria.internal

internal class RepositoryProviderFactory2(

    @Suppress("UNUSED_PARAMETER")
    scope: UseCaseModule,

    private val repositoryProvider: CosUseCaseProvider2,

) : r4.c_2<AdsUseCase> {

    /**
     * Builds a new AdsUseCase on each call from the provider's repository.
     */
    override fun get(): AdsUseCase {
        val repository = repositoryProvider.get()
        return r4.e_2.d(AdsUseCase(repository))
    }
}
