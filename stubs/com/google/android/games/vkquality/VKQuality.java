// Stand-in for the VKQuality device probe (a native library, not served): it answers from the
// system properties "vkquality.start" (the start result, 0 = ok) and "vkquality.recommendation"
// (the recommendation code), which the launcher or a test sets.
package com.google.android.games.vkquality;

import android.app.Activity;

public class VKQuality {
    private boolean started;

    public VKQuality(Activity activity) {
    }

    /** Starts the probe; 0 when it started, a negative error code otherwise. */
    public int c(String dataFile, int flags) {
        int result = Integer.getInteger("vkquality.start", 0);
        started = result == 0;
        return result;
    }

    /** The recommendation code; -1 when the probe has not started. */
    public int a() {
        return started ? Integer.getInteger("vkquality.recommendation", -2) : -1;
    }

    /** Stops the probe. */
    public void d() {
        started = false;
    }
}
