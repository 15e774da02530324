/*
 * Fetches the device's geo-IP location (country, region, city) from the configured country URL and
 * hands it to callers on the main thread. requestInfo answers at once from the cached result when
 * there is one. Otherwise it queues the consumer and, if no fetch is running, starts a single
 * background fetch whose outcome every consumer queued meanwhile shares. The fetch retries after
 * exceptions with growing delays, stores the result (null on failure) and delivers a copy. The
 * pending list and the fetching flag are guarded together by the list's monitor.
 */
package games.my.mrgs.internal;

import android.util.Pair;

import app.device.DeviceUtils;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSGeoIpInfo;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.optional.BiConsumer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import storage.ExecutorUtils;
import storage.StringUtils;

final class GeoIpFetcher {
    private static final GeoIpFetcher INSTANCE = new GeoIpFetcher();

    private static final String TAG = GeoIpFetcher.class.getSimpleName();
    private static final long TIMEOUT_MS = TimeUnit.SECONDS.toMillis(3);

    /**
     * Written after every fetch: a failed fetch stores null, so the next requestInfo call starts a
     * new fetch.
     */
    private volatile GeoIpInfoImpl geoIpInfo = null;
    private final List<BiConsumer<MRGSGeoIpInfo, MRGSError>> pendingConsumers = new ArrayList<>();
    /**
     * True from the moment a fetch is scheduled until its consumers are drained; it is read and
     * written under the pendingConsumers lock, so at most one fetch runs at a time.
     */
    private volatile boolean fetching = false;

    private GeoIpFetcher() {}

    public static GeoIpFetcher getInstance() {
        return INSTANCE;
    }

    public void requestInfo(BiConsumer<MRGSGeoIpInfo, MRGSError> consumer) {
        MRGSLog.function();
        if (geoIpInfo != null) {
            // The cached path passes the stored instance itself, while the background path passes
            // a copy.
            ExecutorUtils.runOnMainThread(() -> consumer.accept(geoIpInfo, null));
        } else {
            synchronized (pendingConsumers) {
                pendingConsumers.add(consumer);
                if (!fetching) {
                    fetching = true;
                    fetchInBackground();
                }
            }
        }
    }

    private void fetchInBackground() {
        ThreadUtils.invokeInBackground(() -> {
            // Starting at retry count 0 makes the first attempt sleep 0 ms; TIMEOUT_MS (3000) is
            // the step for later attempts.
            Pair<GeoIpInfoImpl, MRGSError> pair = fetchWithRetry(TIMEOUT_MS, 0);
            geoIpInfo = pair.first;
            List<BiConsumer<MRGSGeoIpInfo, MRGSError>> consumers;
            // The snapshot, the clear and the reset of fetching happen under one lock, so a
            // consumer added afterwards starts a fresh fetch instead of being dropped.
            synchronized (pendingConsumers) {
                consumers = new ArrayList<>(pendingConsumers);
                pendingConsumers.clear();
                fetching = false;
            }
            // One copy is shared by the whole batch; on failure every consumer gets null info plus
            // the error.
            notifyConsumers(geoIpInfo != null ? geoIpInfo.copy() : null, pair.second, consumers);
        });
    }

    private void notifyConsumers(MRGSGeoIpInfo info, MRGSError error, List<BiConsumer<MRGSGeoIpInfo, MRGSError>> consumers) {
        // All consumers run inside one main-thread task, in the order they were queued.
        ExecutorUtils.runOnMainThread(() -> {
            for (BiConsumer<MRGSGeoIpInfo, MRGSError> consumer : consumers) {
                consumer.accept(info, error);
            }
        });
    }

    /**
     * The sleep is retryCount * retryAt, so with retryAt 3000 ms the attempts wait 0, 3000, 6000
     * and 9000 ms, which makes at most four attempts. Reachability is checked again before each
     * attempt.
     */
    private Pair<GeoIpInfoImpl, MRGSError> fetchWithRetry(long retryAt, int retryCount) {
        // Don't start fetching if the network is unreachable
        if (!DeviceUtils.isReachable()) {
            // An unreachable network returns error -109 at once, and no retry is scheduled.
            MRGSLog.d(TAG + " Couldn't fetch GeoIpInfo cause: network connection unavailable.");
            return new Pair<>(null, new MRGSError(-109, "No internet connection."));
        }
        // Try to fetch GeoIp info
        try {
            // Retry at interval
            Thread.sleep(retryCount * retryAt);
            // Send request
            MRGServiceImpl mrgService = (MRGServiceImpl)MRGService.getInstance();
            HostProvider hostProvider = HostProvider.getInstance();
            MRGSRestClient client = new MRGSRestClient(mrgService.getHostConfig().getCountryUrl(), null, hostProvider);
            client.setConnectTimeout(5000);
            client.setReadTimeout(5000);
            client.execute(MRGSRestClient.RequestMethod.GET);
            // Any status other than 200 is turned into an exception so that it goes through the
            // retry path below.
            if (client.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("status code: " + client.getResponseCode() + " reason phrase: " + client.getResponseMessage());
            }
            // Read response body
            String result = client.getResponseBody();
            // An empty body returns error -111 directly and, unlike an exception, is not retried.
            if (StringUtils.isEmpty(result)) {
                MRGSLog.d(TAG + " Couldn't fetch GeoIpInfo cause: The response is empty.");
                return new Pair<>(null, new MRGSError(-111, "Response is empty."));
            }
            MRGSLog.d(TAG + " fetching GeoIpInfo result: " + result);
            // Deserialize
            return new Pair<>(new GeoIpInfoImpl(result), null);
        } catch (Throwable t) {
            // Catching Throwable also covers the non-200 IOException and a JSONException from
            // parsing the body, so a malformed body is retried too.
            MRGSLog.error(TAG + " Couldn't fetch GeoIpInfo cause: " + t.getMessage(), t);
            // Retry counts 0 to 2 recurse; at 3 the last exception's message is returned with code
            // -111.
            if (retryCount < 3) {
                MRGSLog.d(TAG + " retry fetch GeoIpInfo.");
                return fetchWithRetry(retryAt, retryCount + 1);
            }
            return new Pair<>(null, new MRGSError(-111, t.getMessage()));
        }
    }
}
