package com.braviria.internal

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.io.File

internal class ConfigSource(
    application: Application,
    bidId: String,
    defaultAdsDir: File,
    useCase: AdsUseCase,
    closable: Boolean,
) : BaseAdViewModel(application, { bidId }, defaultAdsDir, useCase) {
    // These fields are shared across threads without locking, so read-modify-write updates are not
    // atomic.
    @Volatile
    var pendingRequests: Int = 0

    @Volatile
    var lastEventCode: Int = 0

    @Volatile
    var volumeLevel: Int = 0

    @Volatile
    var screenWidth: Int = 0

    @Volatile
    var screenHeight: Int = 0

    @Volatile
    var progressPercent: Int = 0

    @Volatile
    var maxPercent: Int = 100

    // Starts at the constructor value and can only be changed inside this class.
    var closable: Boolean = closable
        private set

    private val _openResult = MutableLiveData<Any>()

    val openResult: LiveData<Any>
        get() = _openResult

    private val _event = MutableLiveData<AdEvent>()

    val event: LiveData<AdEvent>
        get() = _event

    // Native source events go to LiveData; all others go to the shared flow through tryEmit, which
    // never suspends and whose result is ignored.
    override fun postEvent(event: AdEvent) {
        if (event is NativeSourceEvent) {
            // postValue works from any thread, but values posted before the main thread handles
            // them are collapsed to the last one.
            _event.postValue(event)
        } else {
            _eventFlow.tryEmit(event)
        }
    }

}
