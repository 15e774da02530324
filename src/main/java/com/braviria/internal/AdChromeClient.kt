package com.braviria.internal

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** Hands the page's console errors on as [events], so the view can report them. */
internal class AdChromeClient : WebChromeClient() {
    private val eventsChannel = MutableSharedFlow<ConsoleMessage>(extraBufferCapacity = 10)
    val events: SharedFlow<ConsoleMessage> = eventsChannel

    override fun onConsoleMessage(message: ConsoleMessage): Boolean {
        if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) eventsChannel.tryEmit(message)
        return super.onConsoleMessage(message)
    }
}
