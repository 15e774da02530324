/*
 * Sends purchase records, custom log batches, the tracking config and metric events; ServiceApi
 * implements each one by queueing an HTTP POST.
 */
package games.my.mrgs.internal.api;

import java.util.List;

import server.EventContext;

public interface EventSender {
    void sendRecord(EventContext context, String payload, String userId, String country, String advertisingId,
                    String vendorId, String appsflyerId, String openUdid);

    void sendCustomLogs(String payload, List batch);

    void sendConfig(boolean mobTrackingEnabled);

    void sendMetrics(List metrics);
}
