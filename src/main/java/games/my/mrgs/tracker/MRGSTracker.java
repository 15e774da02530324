/*
 * Static facade that forwards each call to the EventTracker singleton; it holds no state of its
 * own.
 */
package games.my.mrgs.tracker;

import androidx.annotation.NonNull;

import java.util.Map;

public final class MRGSTracker {

    private MRGSTracker() {
    }

    /**
     * The deprecated entry points forward to the older "2" methods of the tracker.
     */
    @Deprecated
    public static void trackUserProfile(@NonNull MRGSTrackerUserProfile profile) {
        EventTracker.getInstance().trackUserProfile2(profile);
    }

    @Deprecated
    public static void trackEvent(@NonNull MRGSTrackerEvent event) {
        EventTracker.getInstance().trackEvent2(event);
    }

    public static void trackProfile(@NonNull final TrackerBase profile) {
        EventTracker.getInstance().trackProfile(profile);
    }

    public static void trackEvent(@NonNull String name, Map<String, Object> parameters) {
        EventTracker.getInstance().trackCustomEvent(name, parameters);
    }

    public static void trackAdRevenue(
            @NonNull String sourceNetwork,
            @NonNull String adType,
            double revenue,
            @NonNull String currency,
            Map<String, String> mediation) {

        // The tracker takes currency before revenue, which is the reverse of this method's
        // parameter order, so the arguments are reordered here.
        EventTracker.getInstance().trackAdRevenue(sourceNetwork, adType, currency, revenue, mediation);
    }

    public static void trackAdRevenue(
            @NonNull String sourceNetwork,
            @NonNull String adType,
            double revenue,
            @NonNull String currency) {

        // This overload has no mediation map and passes null in its place.
        EventTracker.getInstance().trackAdRevenue(sourceNetwork, adType, currency, revenue, null);
    }

    /**
     * The map is forwarded to setDefaultParams as given.
     */
    public static void setDefaultEventParameters(@NonNull Map<String, Object> parameters) {
        EventTracker.getInstance().setDefaultParams(parameters);
    }

    /**
     * Forwards to the tracker's flush.
     */
    public static void flush() {
        EventTracker.getInstance().flush();
    }
}
