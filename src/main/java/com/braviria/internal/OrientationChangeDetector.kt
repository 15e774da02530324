/*
 * An orientation listener that logs each reported angle and then calls a no-argument callback, so
 * the receiver has to read the new state itself.
 */
package com.braviria.internal

import android.content.Context
import android.view.OrientationEventListener

internal class OrientationChangeDetector(
    context: Context,
    private val listener: () -> Unit,
) : OrientationEventListener(context) {

    /**
     * Once enabled, this runs on each sensor reading, not only on rotation changes, and the angle
     * can be ORIENTATION_UNKNOWN.
     */
    override fun onOrientationChanged(orientation: Int) {
        AdsLogger.ADS.log { "OrientationChangedDetector onChanged: $orientation" }
        listener()
    }

}
