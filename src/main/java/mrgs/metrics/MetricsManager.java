/*
 * Collects metric events, persists them and uploads them in batches. track adds user info on a
 * single background thread, stores the event and then checks whether to flush. A flush drains
 * storage and sends the events through device-id enrichment to the upload API. sendWithDeviceIds
 * separately sends one metric code with the current ids, and forwardService hands the service to a
 * PurchaseRegistry.
 */
package mrgs.metrics;

import app.device.DeviceUtils;

import android.content.Context;

import app.payments.PurchaseRegistry;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.UploadQueue;
import games.my.mrgs.internal.api.EventSender;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import server.EventContext;

public final class MetricsManager {
    /**
     * Set to 300 in the static block, which is five minutes expressed in seconds.
     */
    private static final int FLUSH_INTERVAL_SECONDS;
    /**
     * Starts at 0, so the first flushIfNeeded passes the time test whenever currentTimeSeconds is
     * at least 300.
     */
    private volatile long lastFlushTime = 0L;
    private final EventStorage storage;

    private final PurchaseRegistry queue = new PurchaseRegistry();
    private static volatile MetricsManager instance;
    /**
     * One thread runs every track task in submission order, so events are stored in the order
     * track was called.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    public static MetricsManager getInstance() {
        if (instance == null) {
            synchronized (MetricsManager.class) {
                if (instance == null) {
                    instance = new MetricsManager(MRGService.getAppContext());
                }
            }
        }

        return instance;
    }

    public static void sendRequest(EventSender api, EventContext context, String currentUserId, String country, String advertisingId, String vendorId, String appsflyerId, String openUdid, String payload) {
        api.sendRecord(context, payload, currentUserId, country, advertisingId, vendorId, appsflyerId, openUdid);
    }

    MetricsManager(Context context) {
        this.storage = new EventStorage(context);
    }

    public void track(final MetricEvent event) {
        this.executor.execute(new Runnable() {
            public void run() {
                EventEnricher.attachUserInfo(event, new Consumer<MetricEvent>() {
                    public void accept(MetricEvent event) {
                        MetricsManager.this.storage.addEvent(event);
                        MetricsManager.this.flushIfNeeded();
                    }
                });
            }
        });
    }

    public void sendWithDeviceIds(final EventContext eventContext, final String metricCode) {
        final EventSender api = UploadQueue.getApi();

        if (api == null) {
            // The ids are read on the caller's thread, and only the OpenUDID lookup is awaited
            // before sending. metricCode travels as the payload argument.
            throw new IllegalStateException("MRGService wasn't initialized");
        } else {
            final String currentUserId = (String) MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
            final String country = MRGSDevice.getInstance().getCountry();
            final String idfa = DeviceUtils.getAdvertisingId();
            final String idfv = DeviceUtils.getVendorIdentifier();
            final String appsflyerId = ((MRGServiceImpl) MRGService.getInstance()).getIdentifier2();
            MRGSDevice.getInstance().getOpenUDID(openUdid -> MetricsManager.sendRequest(api, eventContext, currentUserId, country, idfa, idfv, appsflyerId, openUdid, metricCode));
        }
    }

    public void flush() {
        // When the service is not initialized, nothing is read and no time is recorded. Events
        // therefore stay stored, and every later flushIfNeeded tries again.
        if (MRGService.getInstance().isInitialized()) {
            this.lastFlushTime = MRGSUtils.currentTimeSeconds();
            // Storage is cleared before the upload starts, so these events are no longer held
            // locally once the list is returned.
            List events = this.storage.readAndClear();
            if (!events.isEmpty()) {
                // The API receiver is evaluated here, when flush runs, while sendMetrics is called
                // later from the OpenUDID callback.
                EventEnricher.attachDeviceIds(events, (Consumer<List>) UploadQueue.getApi()::sendMetrics);
            }

        }
    }

    public synchronized void flushIfNeeded() {
        // For example, with five stored events a flush happens even two seconds after the previous
        // one.
        boolean shouldFlushDueToCount = this.storage.getCount() >= 5;
        boolean shouldFlushDueToTime = MRGSUtils.currentTimeSeconds() >= this.lastFlushTime + (long) FLUSH_INTERVAL_SECONDS;
        if (shouldFlushDueToCount || shouldFlushDueToTime) {
            this.flush();
        }

    }

    public void forwardService(MRGServiceImpl service) {
        this.queue.registerHandlers(service);
    }

    static {
        FLUSH_INTERVAL_SECONDS = (int) TimeUnit.MINUTES.toSeconds(5L);
    }
}
