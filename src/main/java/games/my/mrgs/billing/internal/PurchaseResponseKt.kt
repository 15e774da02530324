/*
 * Extends Amazon's PurchaseResponse with a numeric status code and a short text for each request
 * status. It also notifies the Amazon SDK that an activity is visible, calling it by reflection so
 * this code runs even when the SDK classes are absent.
 */
@file:JvmName("PurchaseResponseKt")

package games.my.mrgs.billing.internal

import android.app.Activity
import android.util.Log
import com.amazon.device.iap.model.PurchaseResponse
import games.my.mrgs.internal.ReflectionHelper

/**
 * The code is the enum ordinal, so it follows the declaration order of RequestStatus and shifts if
 * that order changes.
 */
internal val PurchaseResponse.statusCode: Int
    get() = requestStatus.ordinal

internal fun PurchaseResponse.describeRequestStatus() =
    when (requestStatus) {
        PurchaseResponse.RequestStatus.SUCCESSFUL -> "OK"
        PurchaseResponse.RequestStatus.FAILED -> "Failed"
        PurchaseResponse.RequestStatus.INVALID_SKU -> "Invalid sku"
        PurchaseResponse.RequestStatus.ALREADY_PURCHASED -> "Already purchased."
        PurchaseResponse.RequestStatus.NOT_SUPPORTED -> "Not supported."
        else -> "Unknown"
    }

// Tries the cross-platform plugin utils first, then the Amazon SDK class directly.
internal fun notifyActivityVisibleImpl(activity: Activity) {
    // Throwable is caught so that a missing method or a failing call falls through to the second
    // class; the early return happens only after a successful call.
    try {
        if (ReflectionHelper.classExists("com.amazon.android.CrossPlatformPluginUtils")) {
            ReflectionHelper.invokeStatic(
                "com.amazon.android.CrossPlatformPluginUtils",
                "notifyActivityVisible",
                arrayOf<Class<*>>(Activity::class.java),
                arrayOf<Any>(activity)
            )
            return
        }
    } catch (e: Throwable) {
        Log.e("MRGSAmazonBilling", "Couldn't call  com.amazon.android.CrossPlatformPluginUtils", e)
    }

    try {
        // Reached when the first class is absent or its call threw; the class and method names are
        // used as they stand.
        if (ReflectionHelper.classExists("com.amazon.a.d")) {
            ReflectionHelper.invokeStatic(
                "com.amazon.a.d",
                "a",
                arrayOf<Class<*>>(Activity::class.java),
                arrayOf<Any>(activity)
            )
            return
        }
    } catch (e: Throwable) {
        Log.e("MRGSAmazonBilling", "Couldn't call  com.amazon.a.d", e)
    }

    // Reached only when neither class exists or both calls failed.
    Log.w("MRGSAmazonBilling", "NotifyActivityVisible was skipped.")
}
