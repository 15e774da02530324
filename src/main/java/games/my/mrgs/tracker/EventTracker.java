/*
 * Collects analytics events, ad revenue and user profiles, turns each into a JSON object, and
 * sends them in batches grouped by server endpoint. Public track methods check their input on the
 * caller's thread and do the JSON work on a background thread. Each finished object goes to
 * enqueueEvent, which drops it if it is too large and otherwise adds it to that endpoint's pending
 * list under the pendingEvents lock. A flush sends every non-empty list once a list reaches 20
 * events or 60 seconds have passed since the last flush, but only after MRGService reports it is
 * initialized.
 */
package games.my.mrgs.tracker;

import app.device.Preconditions;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.internal.AdRevenueForwarder;
import games.my.mrgs.internal.MetricsDispatcher;
import games.my.mrgs.internal.UploadQueue;
import games.my.mrgs.internal.utils.JsonUtilsKt;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import storage.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventTracker {

    /**
     * Sixty seconds, compared with MRGSUtils.currentTimeSeconds() in flushIfNeeded.
     */
    private static final int FLUSH_INTERVAL_SECONDS = (int) TimeUnit.MINUTES.toSeconds(1);

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a half-built
     * tracker.
     */
    private static volatile EventTracker instance;

    /**
     * Maps a normalized endpoint path to its list of pending JSONObjects. The map is also the lock
     * for every read or write of the lists and of lastFlushTime. Lists are cleared after sending
     * but never removed, so a key stays once it has been used.
     */
    private final Map pendingEvents;
    /**
     * Maps a reserved event name to its endpoint path. It is filled only in the constructor and
     * only read afterwards.
     */
    private final Map endpoints;
    /**
     * Set while a flush is running so that a second concurrent flush returns at once instead of
     * waiting.
     */
    private final AtomicBoolean flushing;
    /**
     * Always replaced by a new map and never changed in place, so trackCustomEvent can read it
     * once and use that copy later.
     */
    private volatile Map defaultParams;
    /**
     * Starts at 0, so the first event after initialization meets the 60-second rule and is sent at
     * once.
     */
    private long lastFlushTime;
    /**
     * Called on the UI thread for stat events whose name starts with "mrgs_". Null turns this off.
     */
    private volatile BiConsumer statEventListener;

    EventTracker() {
        pendingEvents = new HashMap<>();
        defaultParams = Collections.EMPTY_MAP;
        endpoints = new HashMap<>();
        flushing = new AtomicBoolean(false);
        lastFlushTime = 0;

        endpoints.put("mrgs_chat_message", "event/chat/add/");
        endpoints.put("mrgs_agreement_accepted", "event/agreementAcceptance/");
        endpoints.put("mrgs_iron_source_error", "event/ironsourceError/");
        endpoints.put("mrgs_recsys_event", "event/recsys/ingame/");
        endpoints.put("mrgs_ad_revenue_event", "event/adRevenue/");
        endpoints.put("mrgs_ad_loaded_revenue_event", "event/loadedAdRevenue/");
        endpoints.put("advertising_tracking_error", "event/stat/");
        endpoints.put("mrgs_sdk_self_diagnostic", "event/stat/");
        endpoints.put("notificationTrackingError", "event/stat/");
        endpoints.put("mrgs:stat", "event/stat/");
    }

    public static EventTracker getInstance() {
        if (instance == null) {
            synchronized (EventTracker.class) {
                if (instance == null) {
                    instance = new EventTracker();
                }
            }
        }
        return instance;
    }

    public void setStatEventListener(BiConsumer listener) {
        statEventListener = listener;
    }

    /**
     * Only the null and endpoint checks run on the caller's thread. A JSONException from
     * serializing is logged, and the event is dropped.
     */
    public void trackEvent2(final MRGSTrackerEvent event) {
        MRGSLog.vp("MRGSTracker trackEvent: " + event);
        if (event == null) {
            MRGSLog.d("MRGSTracker trackEvent, failed: event cannot be null");
            return;
        }
        if (StringUtils.isEmpty(event.endpoint)) {
            MRGSLog.d("MRGSTracker trackEvent, failed: event's endpoint cannot be null or empty");
            return;
        }

        ThreadUtils.invokeInBackground(() -> {
            try {
                final String endpoint = event.endpoint;
                final JSONObject object = event.toJson();
                EventEnricher.enrich(object, obj -> {
                    enqueueEvent(endpoint, obj);
                });
            } catch (JSONException e) {
                MRGSLog.error("MRGSTracker trackEvent(MRGSTrackerEvent) failed, cause: " + e);
            }
        });
    }

    public void trackCustomEvent(final String eventName, Map customData) {
        MRGSLog.d("MRGSTracker trackEvent: " + eventName + ", with params: " + customData);

        // Copied now so that later changes to the caller's map do not affect the queued event.
        final Map params = customData != null ? new HashMap<>(customData) : null;
        // Read before the background task starts, so a later setDefaultParams call does not change
        // this event.
        final Map defaultParamsLocal = defaultParams;
        final String endpoint = resolveEndpoint(eventName, params);

        // Only the "mrgs_custom_endpoint" case can give an empty endpoint: a missing or non-String
        // "mrgs_endpoint" value makes resolveEndpoint return null.
        if (StringUtils.isEmpty(endpoint)) {
            MRGSLog.d("Received custom endpoint event with no endpoint. Skipping.");
            return;
        }

        ThreadUtils.invokeInBackground(() -> {
            // Later puts win. Call params override default params, and both override "eventName".
            // For example, defaults {a:1} with params {a:2} send a=2.
            Map resultingParams = new HashMap();
            if (endpoint.equals("event/custom/")) {
                resultingParams.put("eventName", eventName);
            }
            if (!defaultParamsLocal.isEmpty()) {
                resultingParams.putAll(defaultParamsLocal);
            }
            if (params != null && !params.isEmpty()) {
                resultingParams.putAll(params);
            }
            EventEnricher.enrich(new JSONObject(resultingParams), jsonObject -> {
                enqueueEvent(endpoint, jsonObject);
                notifyStatListener(eventName, jsonObject);
            });
        });
    }

    /**
     * The profile object itself is stamped with the user id and the time of the call before it is
     * serialized in the background. Without a current user id, nothing is sent.
     */
    public void trackUserProfile2(MRGSTrackerUserProfile profile) {
        MRGSLog.d("MRGSTracker trackUserProfile: " + profile);
        if (profile == null) {
            MRGSLog.d("MRGSTracker trackUserProfile, failed: profile cannot be null");
            return;
        }

        final String userId = MRGSUsers.getInstance().getCurrentUserId();
        if (StringUtils.isEmpty(userId)) {
            MRGSLog.d("MRGSTracker trackUserProfile, failed: user id wasn't set with MRGSUsers");
            return;
        }
        profile.setUserId(userId);
        profile.setUpdateTime(MRGSUtils.currentTimeSeconds());

        ThreadUtils.invokeInBackground(() -> {
            try {
                enqueueEvent("event/custom/profile/", profile.toJson());
            } catch (JSONException e) {
                MRGSLog.error("MRGSTracker trackUserProfile(MRGSTrackerUserProfile) failed, cause: " + e);
            }
        });
    }

    /**
     * Like trackUserProfile2: stamped with the current user id and the call time, and dropped
     * without a current user id.
     */
    public void trackProfile(TrackerBase profile) {
        MRGSLog.d("MRGSTracker trackProfile: " + profile);
        Preconditions.requireNonNull(profile, "profile cannot be null");
        // Taken before the user check and the hand-off, so the time is when the call was made, not
        // when the task runs. It is written only into the JSON, so the profile object is left
        // unchanged.
        final int updateTime = MRGSUtils.currentTimeSeconds();
        final String userId = MRGSUsers.getInstance().getCurrentUserId();
        if (StringUtils.isEmpty(userId)) {
            MRGSLog.d("MRGSTracker trackProfile, failed: user id wasn't set with MRGSUsers");
            return;
        }

        ThreadUtils.invokeInBackground(() -> {
            try {
                final JSONObject object = profile.toJson();
                object.put("userId", userId);
                object.put("updateTime", updateTime);
                enqueueEvent("event/custom/profile/", object);
            } catch (JSONException e) {
                MRGSLog.error("MRGSTracker trackProfile(TrackerBase) failed, cause: " + e);
            }
        });
    }

    /**
     * Sends the same revenue to MetricsDispatcher, to AdRevenueForwarder and to this tracker's
     * "mrgs_ad_revenue_event" endpoint, in that order, all on one background task.
     */
    public void trackAdRevenue(String monetizationNetwork,
                               final String mediationNetwork,
                               final String currencyCode,
                               final double eventRevenue,
                               final Map disambiguationParams) {
        if (StringUtils.isEmpty(monetizationNetwork)) {
            MRGSLog.d("MRGSTracker trackAdRevenue failed, cause: monetizationNetwork cannot be null or empty.");
            return;
        }
        if (StringUtils.isEmpty(mediationNetwork)) {
            MRGSLog.d("MRGSTracker trackAdRevenue failed, cause: mediationNetwork cannot be null or empty.");
            return;
        }
        if (StringUtils.isEmpty(currencyCode)) {
            MRGSLog.d("MRGSTracker trackAdRevenue failed, cause: currencyCode cannot be null or empty.");
            return;
        }

        ThreadUtils.invokeInBackground(() -> {
            MetricsDispatcher.logAdRevenue(monetizationNetwork, mediationNetwork,
                    currencyCode, eventRevenue, disambiguationParams);
            AdRevenueForwarder.INSTANCE.trackAdRevenue(monetizationNetwork, mediationNetwork,
                    currencyCode, eventRevenue, disambiguationParams);
            trackAdRevenueInternal("mrgs_ad_revenue_event", monetizationNetwork, mediationNetwork,
                    currencyCode, eventRevenue, disambiguationParams);
        });
    }

    /**
     * Runs on the caller's thread. It repeats the three checks so that direct callers are held to
     * them too. Any eventName without its own endpoint entry falls back to "event/custom/".
     */
    public void trackAdRevenueInternal(String eventName,
                                       String monetizationNetwork,
                                       final String mediationNetwork,
                                       final String currencyCode,
                                       final double eventRevenue,
                                       final Map disambiguationParams) {
        final String endpoint = resolveEndpoint(eventName, null);
        if (StringUtils.isEmpty(endpoint)) {
            MRGSLog.d("MRGSTracker trackAdRevenue failed, cause no endpoint. Skipping.");
            return;
        }
        if (StringUtils.isEmpty(monetizationNetwork)) {
            MRGSLog.d("MRGSTracker trackAdRevenue failed, cause: monetizationNetwork cannot be null or empty.");
            return;
        }
        if (StringUtils.isEmpty(mediationNetwork)) {
            MRGSLog.d("MRGSTracker trackAdRevenue failed, cause: mediationNetwork cannot be null or empty.");
            return;
        }
        if (StringUtils.isEmpty(currencyCode)) {
            MRGSLog.d("MRGSTracker trackAdRevenue failed, cause: currencyCode cannot be null or empty.");
            return;
        }

        try {
            JSONObject object = new JSONObject();
            object.put("monetizationNetwork", monetizationNetwork);
            object.put("mediationNetwork", mediationNetwork);
            object.put("eventRevenueCurrency", currencyCode);
            object.put("eventRevenue", eventRevenue);

            if (disambiguationParams != null && !disambiguationParams.isEmpty()) {
                // Works on a copy so that removing the known keys does not change the caller's
                // map. putOpt skips null values, so absent keys add nothing. Example:
                // {ad_unit:"u1", foo:"bar"} gives adUnit "u1" and customParams
                // "{\"foo\":\"bar\"}".
                final Map paramsCopy = new HashMap(disambiguationParams);
                object.putOpt("auctionId", paramsCopy.remove("auction_id"));
                object.putOpt("adUnit", paramsCopy.remove("ad_unit"));
                object.putOpt("adType", paramsCopy.remove("ad_type"));
                object.putOpt("adUnitName", paramsCopy.remove("ad_unit_name"));
                if (!paramsCopy.isEmpty()) {
                    JSONObject customParamsJson = new JSONObject(paramsCopy);
                    object.put("customParams", customParamsJson.toString());
                }
            }
            EventEnricher.enrich(object, obj -> {
                enqueueEvent(endpoint, obj);
            });
        } catch (JSONException e) {
            MRGSLog.error("MRGSTracker trackAdRevenue failed failed, cause: " + e);
        }
    }

    /**
     * Stat events are custom events named "mrgs:stat" and sent to "event/stat/". The name goes in
     * customString1, and the data goes in customParams as a JSON string. Throws
     * IllegalArgumentException if both the name and the data are empty.
     */
    public void trackStat(final String eventName,
                          final Map customData) {
        if (StringUtils.isEmpty(eventName) && (customData == null || customData.isEmpty())) {
            throw new IllegalArgumentException("This request doesn't make any sense");
        }

        final Map params = new HashMap();
        if (StringUtils.isNotEmpty(eventName)) {
            params.put("customString1", eventName);
        }
        if (customData != null && !customData.isEmpty()) {
            final JSONObject object = new JSONObject(customData);
            params.put("customParams", object.toString());
        }

        trackCustomEvent("mrgs:stat", params);
    }

    /**
     * Passes null, so only the 60-second rule can start a flush.
     */
    public void checkFlush() {
        flushIfNeeded(null);
    }

    /**
     * An object longer than 131070 bytes in UTF-8, or any error while measuring it, returns false.
     * The caller then drops the event and only writes a verbose log.
     */
    private boolean isWithinSizeLimit(JSONObject jsonObject) {
        try {
            int size = TrackerUtils.utf8Length(jsonObject);
            if (size > 131070) {
                MRGSLog.vp("MRGSTracker trackEvent, couldn't send event, case event size over 128kb");
                MRGSLog.vp("MRGSTracker trackEvent, didn't send event: " + jsonObject);
                return false;
            }
            return true;
        } catch (Throwable e) {
            MRGSLog.vp("MRGSTracker trackEvent, couldn't send event, cause: " + e);
            return false;
        }
    }

    /**
     * Called with the list that just grew. Example: the 20th event for an endpoint starts a flush
     * at once, even within 60 seconds. The lock is re-entrant, so calling this from enqueueEvent
     * while holding it is allowed.
     */
    private void flushIfNeeded(List events) {
        synchronized (pendingEvents) {
            if (((events != null) && events.size() >= 20)
                    || (MRGSUtils.currentTimeSeconds() >= lastFlushTime + FLUSH_INTERVAL_SECONDS)) {
                flush();
            }
        }
    }

    public void flush() {
        MRGSLog.function();
        // Nothing is sent and lastFlushTime is not moved, so events pile up. Each later enqueue
        // tries again until initialization.
        if (!MRGService.getInstance().isInitialized()) {
            return;
        }

        // This check comes before taking the lock, so a thread that loses just leaves. Its events
        // go out with the running flush or the next one.
        if (!flushing.compareAndSet(false, true)) {
            return;
        }

        synchronized (pendingEvents) {
            lastFlushTime = MRGSUtils.currentTimeSeconds();
            final Collection eventLists = pendingEvents.values();
            // Only true before any endpoint has received an event, because lists are never
            // removed.
            if (eventLists.isEmpty()) {
                flushing.set(false);
                return;
            }
            final Set<Map.Entry> entries = pendingEvents.entrySet();
            for (Map.Entry entry : entries) {
                final String endpoint = (String) entry.getKey();
                final List events = (List) entry.getValue();
                if (events.isEmpty()) {
                    continue;
                }
                sendBatch(endpoint, events);
                // The list is cleared in place and stays in the map, to be reused by the next
                // enqueue for that endpoint.
                events.clear();
            }
        }
        flushing.set(false);
    }

    /**
     * Order matters: a reserved name always uses its own endpoint, even inside a custom-endpoint
     * request. "mrgs_custom_endpoint" with null params falls through to "event/custom/".
     */
    private String resolveEndpoint(String eventName, Map customParams) {
        if (endpoints.containsKey(eventName)) {
            return (String) endpoints.get(eventName);
        }

        if (eventName.equals("mrgs_custom_endpoint")
                && customParams != null) {
            Object customEndpoint = customParams.get("mrgs_endpoint");
            return customEndpoint instanceof String ? (String) customEndpoint : null;
        }

        return "event/custom/";
    }

    private void sendBatch(String endpoint, List events) {
        // Splits by the same 131070-byte figure used for single events, and hands each part to the
        // upload queue separately.
        final List<List> batches = (List<List>) TrackerUtils.splitByLimit(events, 131070);
        for (List batch : batches) {
            UploadQueue.getApi().sendCustomLogs(endpoint, batch);
        }
    }

    /**
     * Example: trackStat("mrgs_x", {k:"v"}) calls the listener with "mrgs_x" and a map without
     * customString1. That map has k="v" taken from customParams, plus any other fields the
     * enriched object carries. If customParams fails to parse, the listener still gets the other
     * fields.
     */
    private void notifyStatListener(String eventName, JSONObject jsonObject) {
        if ("mrgs:stat".equals(eventName)) {
            final BiConsumer listener = statEventListener;
            if (listener == null) {
                return;
            }
            Object senderId = jsonObject.opt("customString1");
            if (!(senderId instanceof String)) {
                return;
            }
            String senderIdStr = (String) senderId;
            if (!senderIdStr.startsWith("mrgs_")) {
                return;
            }
            final Map params = JsonUtilsKt.toMap(jsonObject);
            params.remove("customString1");
            final Object customParamsValue = params.remove("customParams");
            if (customParamsValue instanceof String) {
                try {
                    final Map customParamsMap = JsonUtilsKt.toMap(new JSONObject((String) customParamsValue));
                    params.putAll(customParamsMap);
                } catch (JSONException e) {
                    MRGSLog.error("MRGSTracker notifyStatEventListener, failed to parse customParams, cause: " + e);
                }
            }

            final String senderIdLocal = senderIdStr;
            // Exceptions from the listener are caught and logged so that they do not escape onto
            // the UI thread.
            ThreadUtils.runOnUiThread(() -> {
                try {
                    listener.accept(senderIdLocal, params);
                } catch (Throwable e) {
                    MRGSLog.error("MRGSTracker statEventListener threw an exception: ", e);
                }
            });
        }
    }

    private void enqueueEvent(String endpoint, JSONObject obj) {
        if (isWithinSizeLimit(obj)) {
            synchronized (pendingEvents) {
                // The normalized path is the key, so lists are grouped by the normalized form
                // rather than the raw endpoint string.
                String key = TrackerUtils.normalizePath(endpoint);
                List events = (List) pendingEvents.get(key);
                if (events == null) {
                    events = new ArrayList();
                    pendingEvents.put(key, events);
                }
                events.add(obj);

                flushIfNeeded(events);
            }
        }
    }

    /**
     * Copied so that later changes to the caller's map are not seen. Calls already in progress
     * keep the map they read earlier.
     */
    public void setDefaultParams(final Map defaultParams) {
        MRGSLog.d("Setup default event parameters: " + defaultParams);
        this.defaultParams = new HashMap(defaultParams);
    }
}
