/*
 * Implements EventSender by turning each event into a JSON POST Request aimed at a URL that
 * ApiUrlProvider builds for projectId, and handing it to UploadQueue instead of sending it
 * directly. Records, custom logs and metrics are prepended to the buffer and marked
 * followRedirects(true), which RequestUtils stores as persistent; the config request is appended
 * without that flag. Empty batches are logged and not queued.
 */
package games.my.mrgs.internal.api;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.internal.ApiUrlProvider;
import games.my.mrgs.internal.UploadQueue;
import mrgs.metrics.MetricEvent;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.AppInfo;
import server.EventContext;

public class ServiceApi implements EventSender {
    /**
     * The project id passed to every ApiUrlProvider call when request URLs are built.
     */
    final String projectId;
    final ApiUrlProvider requestFactory;

    public ServiceApi(String projectId, ApiUrlProvider urls) {
        this.projectId = projectId;
        this.requestFactory = urls;
    }

    /**
     * A purchase record with the device's ids, posted to payments/android/add ahead of the queued
     * requests. Null ids are left out.
     */
    @Override
    public void sendRecord(EventContext context, String payload, String userId, String country, String advertisingId,
                           String vendorId, String appsflyerId, String openUdid) {
        JSONObject json = new JSONObject();
        try {
            json.put("payload", payload);
            json.putOpt("userId", userId);
            json.putOpt("country", country);
            json.putOpt("idfa", advertisingId);
            json.putOpt("idfv", vendorId);
            json.putOpt("appsflyerId", appsflyerId);
            json.putOpt("deviceId", openUdid);
        } catch (JSONException e) {
            MRGSLog.error("MRGServiceApi#record, exception: " + e);
            return;
        }
        UploadQueue.prependToBuffer((new Request.Builder())
                .url(this.requestFactory.getPaymentAddUrl(this.projectId)).post(Request.RequestBody.create(MediaType.APPLICATION_JSON, json.toString()))
                .followRedirects(true).build());
    }

    @Override
    public void sendCustomLogs(String apiName, List events) {
        JSONArray customEvents = new JSONArray();
        Iterator iterator = events.iterator();

        while(iterator.hasNext()) {
            JSONObject event = (JSONObject)iterator.next();
            if (event != null) {
                customEvents.put(event);
            }
        }

        if (customEvents.length() == 0) {
            MRGSLog.error("MRGServiceApi#customLogs, wasn't sent, because events size is 0: ");
        } else {
            UploadQueue.prependToBuffer((new Request.Builder()).url(this.requestFactory.getApiUrl(this.projectId, apiName))
                    .post(Request.RequestBody.create(MediaType.APPLICATION_JSON, customEvents.toString()))
                    .followRedirects(true).build());
        }
    }

    @Override
    public void sendConfig(final boolean trackingEnabled) {
        // The request is built and appended inside the OpenUDID callback, so it reaches the queue
        // only when that callback runs. Any exception there, including one from building the JSON
        // or the URL, is logged and the config is dropped.
        MRGSDevice.getInstance().getOpenUDID(udid -> {
            try {
                JSONObject json = new JSONObject();
                json.put("deviceId", udid);
                // Tracking is sent as the integer 1 or 0 rather than as a boolean.
                json.put("mobTrackingEnabled", trackingEnabled ? 1 : 0);
                json.put("appBuild", AppInfo.getInstance().getVersionCode());
                json.put("appVersion", AppInfo.getInstance().getVersionName());
                json.put("libVersion", "6.38.4:11443");
                // putOpt leaves userId out when the current user id is null.
                json.putOpt("userId", MRGSUsers.getInstance().getCurrentUserId());
                UploadQueue.appendToBuffer((new Request.Builder())
                        .url(ServiceApi.this.requestFactory.getConfigUrl(ServiceApi.this.projectId)).post(Request.RequestBody.create(MediaType.APPLICATION_JSON, json.toString()))
                        .build());
            } catch (Exception e) {
                MRGSLog.error("MRGServiceApi#config, exception: " + e);
            }

        });
    }

    @Override
    public void sendMetrics(List events) {
        JSONArray jsonMetrics = new JSONArray();

        for (Object e : events) {
            MetricEvent event = (MetricEvent) e;
            try {
                // A metric whose toJson fails is logged and left out, while the rest are still
                // sent.
                jsonMetrics.put(event.toJson());
            } catch (JSONException ex) {
                MRGSLog.error("MRGServiceApi#metrics, exception: " + ex);
            }
        }

        if (jsonMetrics.length() > 0) {
            UploadQueue.prependToBuffer((new Request.Builder())
                    .url(this.requestFactory.getMetricsUrl(this.projectId)).post(Request.RequestBody.create(MediaType.APPLICATION_JSON, jsonMetrics.toString()))
                    .followRedirects(true).build());
        } else {
            MRGSLog.error("MRGServiceApi#metrics, wasn't sent, because events size is 0: ");
        }

    }
}
