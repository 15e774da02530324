/*
 * Lazily creates one shared AnalyticsImpl on the first getInstance call, using double-checked
 * locking on a volatile field so concurrent callers receive the same object, through which events
 * are sent and the AppsFlyer wrapper is reached.
 */
package games.my.mrgs.analytics;

import androidx.annotation.NonNull;

import games.my.mrgs.analytics.internal.AnalyticsImpl;

import java.util.Map;

/**
 * Singleton.
 * Entry point for interacting with analytics service.
 */
@SuppressWarnings("unused")
public abstract class MRGSAnalytics {
    public abstract void sendEvent(@NonNull String eventName, Map<String, Object> eventValues);

    /**
     * Singleton.
     * See {@link #getInstance()}
     */
    private static volatile MRGSAnalytics instance;

    /**
     * Get static instance of Analytics.
     *
     * @return the instance
     */
    @NonNull
    public static MRGSAnalytics getInstance() {
        MRGSAnalytics instance = MRGSAnalytics.instance;

        if (instance == null) {
            synchronized (MRGSAnalytics.class) {
                // Re-check under the lock, because another thread may have created the instance
                // after the first unlocked check.
                instance = MRGSAnalytics.instance;

                if (instance == null) {
                    instance = new AnalyticsImpl();
                    MRGSAnalytics.instance = instance;
                }
            }
        }

        return instance;
    }

    @NonNull
    public abstract MRGSAppsFlyer getAppsFlyer();


}
