package com.lanrodex.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * While enabled, puts the voice session's audio settings back each time an activity of the app
 * resumes, since they may have changed while the app was in the background.
 */
public class LanrodexActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private static final LanrodexActivityLifecycleCallbacks sInstance = new LanrodexActivityLifecycleCallbacks();

    private volatile boolean mEnabled = false;

    public static LanrodexActivityLifecycleCallbacks getInstance() {
        return sInstance;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        CallsAudioInterruptionListener listener = AudioChangeListener.getInstance().mCallsAudioInterruptionListener;
        if (mEnabled && listener != null) {
            listener.restoreAudioState();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
