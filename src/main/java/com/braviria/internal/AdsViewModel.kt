package com.braviria.internal

import android.app.Application
import androidx.lifecycle.ViewModel
import dagger.internal.Factory
import java.io.File
import javax.inject.Provider

/** The full-screen ad's view model (and the banner's). */
internal typealias AdsViewModel = ConfigSource

/** The ad's cached files and the SDK's services they are read through. */
internal typealias AdsUseCase = AdRepositoryHolder

/** Creates the view model of one shown ad, from its bid id and whether it rewards. */
internal class AdsViewModelFactory(
    private val application: Provider<Application>,
    private val bidId: Provider<String>,
    private val adsDir: Provider<File>,
    private val useCase: Provider<AdsUseCase>,
    private val withReward: Provider<Boolean>,
) : Factory<ViewModel> {
    override fun get(): ViewModel =
        AdsViewModel(application.get(), bidId.get(), adsDir.get(), useCase.get(), withReward.get())
}
