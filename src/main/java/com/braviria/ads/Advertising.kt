package com.braviria.ads

import android.app.Activity

/**
 * A loaded full-screen ad: it can be shown once and released when it is no longer needed.
 */
public interface Advertising {

    /** Whether the ad is loaded and not yet shown, failed or released. */
    public fun canShowAd(): Boolean

    /** Shows the ad over [activity]; the show listener hears how it goes. */
    public fun show(activity: Activity)

    /** Gives up the ad; one that was never shown is reported lost. */
    public fun release()
}
