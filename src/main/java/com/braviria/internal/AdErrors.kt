package com.braviria.internal

/** The ad screen could not start; the ad's show fails with it. */
internal class ActivityError(cause: Throwable) :
    AdsException(10017, "Couldn't start advertising activity, cause: ${cause.message ?: cause}", cause)
