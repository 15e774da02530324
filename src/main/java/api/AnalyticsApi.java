package api;

import java.util.Map;

/**
 * What the core asks of the analytics module: the AppsFlyer ids, metric events and ad revenue.
 */
public interface AnalyticsApi {
    void setCustomerUserId(String customerId);

    String getAppsFlyerId();

    void dispatchMetricEvent(int eventId, int eventValue, int level, int objectId);

    void dispatchMetricEvent(String eventCode, int eventValue, int level, int objectId);

    void logAdRevenue(String monetizationNetwork, String mediationNetwork, String revenue,
                      double currencyAmount, Map<String, String> additionalParameters);
}
