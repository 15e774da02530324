package com.braviria.internal

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.braviria.ads.AptError
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

internal class ConfigSource(
    application: Application,
    bidId: String,
    defaultAdsDir: File,
    useCase: AdsUseCase,
    closable: Boolean,
) : AdAssetTask(application, { bidId }, defaultAdsDir, useCase) {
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

    private val _event = MutableLiveData<AdEvent>()

    val event: LiveData<AdEvent>
        get() = _event

    // Whether closing the ad grants its reward; the page may change it.
    @Volatile
    var grantReward: Boolean = closable

    // The video's state as the player reports it and the page reads it.
    @Volatile
    var volume: Int = 100
    @Volatile
    var currentPositionValue: Int = -1
    @Volatile
    var loopSeek: Int = -1
    @Volatile
    var videoWidth: Int = 0
    @Volatile
    var videoHeight: Int = 0
    @Volatile
    var viewWidth: Int = 0
    @Volatile
    var viewHeight: Int = 0
    @Volatile
    var left: Int = 0
    @Volatile
    var top: Int = 0

    val playbackAllowed = MutableLiveData<Boolean>()
    val muteState = MutableLiveData<Boolean>()

    // The video files the page asked for, to be played
    val loadedFiles = MutableLiveData<File>()

    // What the ad reports to its launcher, one stream each
    val clickEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 10)
    val endEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 10)
    val impressionEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 10)
    val startEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 10)
    val closeRequests = MutableSharedFlow<AptError?>(extraBufferCapacity = 10)

    // Shown with its reward granted: closing it rewards.
    val wasShown: Boolean get() = started && grantReward

    // Registers the view and loads the ad's page.
    fun start() {
        started = true
        viewModelScope.launch { HtmlFileLoader(this@ConfigSource).load() }
    }

    fun dispatchEvent(event: AdEvent) = postEvent(event)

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
