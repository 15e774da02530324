/*
 * Gives empty default bodies for the four activity lifecycle callbacks, so a module overrides only
 * the ones it needs, as MRGSGDPRModule does with onAppStart.
 */
package games.my.mrgs.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public abstract class MRGSLifecycleModule implements Module, ActivityLifecycleListener {
    @Override
    public void onAppStart(@NonNull Activity activity) {

    }

    @Override
    public void onAppStop(@NonNull Activity activity) {

    }

    @Override
    public void onStart(@NonNull Activity activity) {

    }

    @Override
    public void onStop(@NonNull Activity activity) {

    }
}
