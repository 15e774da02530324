package com.braviria.internal

import com.braviria.ads.AptError

/**
 * What a full-screen ad's show reports to the ad's show listener; [AdResultReceiver] calls it
 * with the results the ad screen sends.
 */
internal interface ShowCallback {
    fun notifyDismissed()
    fun notifyShowSucceeded()
    fun notifyDisplayed()
    fun notifyHidden()
    fun notifyClicked()
    fun notifyRewarded()
    fun notifyStarted()
    fun notifyEnded()
    fun notifyDisplayFailed(error: AptError)
}
