// Stand-in for the IAB Open Measurement SDK's ad session (not served): a session on one ad view that is started once and finished once; it measures and sends nothing.
package com.iab.omid.library.braviria.adsession;

import android.view.View;

public final class AdSession {
    private final View adView;
    private boolean started;
    private boolean finished;

    private AdSession(View adView) {
        this.adView = adView;
    }

    public static AdSession createAdSession(View adView) {
        return new AdSession(adView);
    }

    public View getAdView() {
        return adView;
    }

    public void start() {
        if (!finished) started = true;
    }

    public void finish() {
        if (started) finished = true;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isFinished() {
        return finished;
    }
}
