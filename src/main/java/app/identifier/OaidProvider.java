/*
 * Fetches the Huawei OpenDevice ID (ODID) and exposes it through AdvertisingIdentifierSource,
 * using one process-wide instance. getAdvertisingInfo does the fetch. fetchOdid passes the task to
 * a single background thread that polls it, and the caller waits up to 15 seconds for it; the
 * result is cached as a HuaweiInfo. getId and isAvailable only read that cache, so they give null
 * and false until a fetch has succeeded. isAdTrackingLimited separately caches whether the
 * OpenDevice API and Huawei services can be used.
 */
package app.identifier;

import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.opendevice.OpenDevice;
import com.huawei.hms.support.api.opendevice.OdidResult;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.ReflectionHelper;
import games.my.mrgs.internal.identifier.AdvertisingIdentifierSource;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public final class OaidProvider implements AdvertisingIdentifierSource {

    private static volatile AdvertisingIdentifierSource instance;
    private final ExecutorService executor;
    private volatile AdvertisingIdentifierSource.AdvertisingInfo cachedInfo;
    private volatile Boolean availability;

    /**
     * Double-checked locking on the class: the volatile read skips the lock once set, and the
     * re-read under the lock stops two threads from each building a provider.
     */
    public static AdvertisingIdentifierSource getInstance() {
        AdvertisingIdentifierSource localInstance = OaidProvider.instance;
        if (localInstance == null) {
            synchronized (OaidProvider.class) {
                localInstance = OaidProvider.instance;
                if (localInstance == null) {
                    localInstance = new OaidProvider();
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    /**
     * Only the first successful call fetches; concurrent first callers queue on this object's
     * lock. A thrown fetch leaves the cache empty so the next call retries, while a null id is
     * cached and never refetched.
     */
    @Override
    public AdvertisingIdentifierSource.AdvertisingInfo getAdvertisingInfo(Context context) {
        MRGSLog.function();
        AdvertisingIdentifierSource.AdvertisingInfo localCachedInfo = cachedInfo;
        if (localCachedInfo == null) {
            synchronized (this) {
                localCachedInfo = cachedInfo;
                if (localCachedInfo == null) {
                    final String vendorId = fetchOdid(context);
                    cachedInfo = localCachedInfo = new HuaweiInfo(vendorId);
                }
            }
        }
        return localCachedInfo;
    }

    @Override
    public boolean isAvailable() {
        return cachedInfo != null && cachedInfo.getId() != null;
    }

    /**
     * Catching Throwable and passing it to sneakyThrow lets InterruptedException,
     * ExecutionException and TimeoutException escape without a throws clause. Callers of
     * getAdvertisingInfo can therefore still receive them even though none is declared. Errors
     * from getOpenDeviceClient take the same path.
     */
    String fetchOdid(Context context) {
        try {
            final Task<OdidResult> OAIDTask = OpenDevice.getOpenDeviceClient(context).getOdid();
            final FutureTask<OdidResult> task = new FutureTask<>(new OdidTaskCallable(OAIDTask));
            executor.submit(task);
            try {
                return task.get(15, TimeUnit.SECONDS).getId();
            } finally {
                // Interrupting the poller on the way out, after a result or a timeout, frees the
                // only executor thread for later fetches.
                task.cancel(true);
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public String getId() {
        return cachedInfo != null ? cachedInfo.getId() : null;
    }

    // Checks once whether the OpenDevice API is present and Huawei services are usable, then caches the answer.
    @Override
    public boolean isAdTrackingLimited(Context context) {
        Boolean localAvailability = availability;
        if (localAvailability == null) {
            synchronized (this) {
                localAvailability = availability;
                if (localAvailability == null) {
                    boolean available;
                    try {
                        available = ReflectionHelper.classExists("com.huawei.hms.opendevice.OpenDevice");
                        // Only a result of 0 counts as available; the short-circuit means this
                        // service check is skipped when the OpenDevice class is absent.
                        available = available && HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == 0;
                    } catch (Throwable e) {
                        // Any Throwable, including a linkage error from a missing library, yields
                        // false instead of propagating.
                        MRGSLog.warning("OAID is not available, cause: " + e);
                        available = false;
                    }
                    // Both true and false stay cached for the provider's lifetime, so later
                    // contexts are not checked again.
                    availability = localAvailability = available;
                }
            }
        }
        return localAvailability;
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable is thrown as it is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    OaidProvider() {
        executor = Executors.newSingleThreadExecutor();
        cachedInfo = null;
        availability = null;
    }

    /**
     * Immutable holder of the ODID, which may be null; it reports ad tracking as never limited.
     */
    private final static class HuaweiInfo implements AdvertisingIdentifierSource.AdvertisingInfo {
        private final String vendorId;
        private final boolean limitAdTracking;

        @Override
        public String getId() {
            return vendorId;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return false;
        }

        @Override
        public String toString() {
            return "HuaweiVendor.Info{" +
                    "vendorId='" + vendorId + '\'' +
                    ", isLimitAdTrackingEnabled=" + false +
                    '}';
        }

        private HuaweiInfo(String vendorId) {
            limitAdTracking = false;
            this.vendorId = vendorId;
        }
    }

    // Polls the task until it completes, then returns its result or rethrows its failure.
    private static class OdidTaskCallable implements Callable<OdidResult> {
        final Task<OdidResult> task;

        @Override
        public OdidResult call() throws Exception {
            // Thread.sleep throws InterruptedException as soon as cancel(true) interrupts this
            // thread, ending the poll.
            while (!task.isComplete()) {
                Thread.sleep(500);
            }
            if (task.isSuccessful()) {
                return task.getResult();
            } else {
                Exception exception = task.getException();
                if (exception != null) {
                    throw exception;
                } else {
                    // A failed task with no exception still produces an error rather than a null
                    // result.
                    throw new IllegalStateException();
                }
            }

        }

        private OdidTaskCallable(Task<OdidResult> task) {
            this.task = task;
        }
    }
}
