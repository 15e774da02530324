/*
 * Forwards ad revenue and metric events to the analytics API returned by the service's user
 * storage, and drops them when that is null.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGService;

import java.util.Map;

import api.AnalyticsApi;

public abstract class MetricsDispatcher {

    public static void logAdRevenue(String adType, String source, String placement, double value, Map extraInfo) {
        AnalyticsApi metrics = getMetricsService();
        if (metrics != null) {
            metrics.logAdRevenue(adType, source, placement, value, extraInfo);
        }
    }

    public static void dispatchIntMetricEvent(int v1, int v2, int v3, int v4) {
        AnalyticsApi metrics = getMetricsService();
        if (metrics != null) {
            metrics.dispatchMetricEvent(v1, v2, v3, v4);
        }
    }

    public static void dispatchNamedMetricEvent(String name, int v2, int v3, int v4) {
        AnalyticsApi metrics = getMetricsService();
        if (metrics != null) {
            metrics.dispatchMetricEvent(name, v2, v3, v4);
        }
    }

    /**
     * Casts the global service instance to MRGServiceImpl, so the service must be that
     * implementation; it is looked up again on every call.
     */
    private static AnalyticsApi getMetricsService() {
        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        return service.getUserStorage();
    }
}
