/*
 * Fetches the App Set ID from Google Play services and exposes it through
 * AdvertisingIdentifierSource, using one process-wide instance. getAdvertisingInfo does the fetch.
 * fetchAppSetId hands the returned task to a single background thread that polls it, and the
 * caller waits up to 15 seconds for it; the result is cached as an AppSetInfo. getId and
 * isAvailable only read that cache, so they return null and false until getAdvertisingInfo has
 * succeeded. isAdTrackingLimited separately works out and caches whether the API and Play services
 * can be used.
 */
package app.identifier;

import android.content.Context;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.ReflectionHelper;
import games.my.mrgs.internal.identifier.AdvertisingIdentifierSource;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class AppSetIdProvider implements AdvertisingIdentifierSource {

    private static volatile AdvertisingIdentifierSource instance;
    private final ExecutorService executor;
    private volatile AdvertisingIdentifierSource.AdvertisingInfo cachedInfo;
    private volatile Boolean availability;

    /**
     * Double-checked locking: the volatile read skips the lock once the instance is set, and the
     * second read under the class lock keeps two racing threads from creating two providers.
     */
    public static AdvertisingIdentifierSource getInstance() {
        AdvertisingIdentifierSource localInstance = AppSetIdProvider.instance;
        if (localInstance == null) {
            synchronized (AppSetIdProvider.class) {
                localInstance = AppSetIdProvider.instance;
                if (localInstance == null) {
                    localInstance = new AppSetIdProvider();
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    /**
     * Returns the cached info, or fetches it while holding this object's lock so that concurrent
     * first callers trigger only one fetch. If the fetch throws, nothing is cached and the next
     * call tries again. If it succeeds with a null id, that null is cached for good, no further
     * fetch happens and isAvailable stays false.
     */
    @Override
    public AdvertisingIdentifierSource.AdvertisingInfo getAdvertisingInfo(Context context) throws InterruptedException, ExecutionException, TimeoutException {
        MRGSLog.function();
        AdvertisingIdentifierSource.AdvertisingInfo localCachedInfo = cachedInfo;
        if (localCachedInfo == null) {
            synchronized (this) {
                localCachedInfo = cachedInfo;
                if (localCachedInfo == null) {
                    final String vendorId = fetchAppSetId(context);
                    cachedInfo = localCachedInfo = new AppSetInfo(vendorId);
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
     * Wraps the Play services task in a FutureTask that runs on the single executor thread, which
     * polls it every 500 ms, while this thread blocks for at most 15 seconds. A timeout raises
     * TimeoutException, and a failed task arrives wrapped in ExecutionException.
     */
    String fetchAppSetId(Context context) throws InterruptedException, ExecutionException, TimeoutException {
        final Task<AppSetIdInfo> ASIDTask = AppSet.getClient(context).getAppSetIdInfo();
        final FutureTask<AppSetIdInfo> task = new FutureTask<>(new AppSetTaskCallable(ASIDTask));
        executor.submit(task);
        try {
            return task.get(15, TimeUnit.SECONDS).getId();
        } finally {
            // Cancelling with interruption breaks the poller out of Thread.sleep, so after a
            // timeout the one executor thread is freed for the next fetch instead of polling on;
            // after a normal result it has no effect.
            task.cancel(true);
        }
    }

    @Override
    public String getId() {
        return cachedInfo != null ? cachedInfo.getId() : null;
    }

    // Checks once whether the App Set API is present and Play services are usable, then caches the answer.
    @Override
    public boolean isAdTrackingLimited(Context context) {
        Boolean localAvailability = availability;
        if (localAvailability == null) {
            synchronized (this) {
                localAvailability = availability;
                if (localAvailability == null) {
                    boolean available;
                    try {
                        // The class check runs first and && short-circuits, so Play services are
                        // only queried when the App Set class is present.
                        available = ReflectionHelper.classExists("com.google.android.gms.appset.AppSet");
                        available = available && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
                    } catch (Throwable e) {
                        // Catching Throwable also turns linkage errors from a missing library into
                        // a false answer instead of a crash.
                        MRGSLog.warning("ASID is not available, cause: " + e);
                        available = false;
                    }
                    // The answer, false included, is kept for the provider's whole lifetime; later
                    // calls ignore the context they pass.
                    availability = localAvailability = available;
                }
            }
        }
        return localAvailability;
    }

    AppSetIdProvider() {
        executor = Executors.newSingleThreadExecutor();
        cachedInfo = null;
        availability = null;
    }

    /**
     * Immutable holder of the fetched id, which may be null; it reports ad tracking as not limited
     * whatever the id is.
     */
    private final static class AppSetInfo implements AdvertisingIdentifierSource.AdvertisingInfo {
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
            return "GoogleVendor.Info{" +
                    "vendorId='" + vendorId + '\'' +
                    ", isLimitAdTrackingEnabled=" + false +
                    '}';
        }

        private AppSetInfo(String vendorId) {
            limitAdTracking = false;
            this.vendorId = vendorId;
        }
    }

    // Polls the task until it completes, then returns its result or rethrows its failure.
    private static class AppSetTaskCallable implements Callable<AppSetIdInfo> {
        final Task<AppSetIdInfo> task;

        @Override
        public AppSetIdInfo call() throws Exception {
            // Thread.sleep throws InterruptedException as soon as the thread is interrupted, which
            // is how cancel(true) ends this loop early.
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
                    // A failed task with no attached exception still ends in an error, so the
                    // caller never gets a null result from a failure.
                    throw new IllegalStateException();
                }
            }

        }

        private AppSetTaskCallable(Task<AppSetIdInfo> task) {
            this.task = task;
        }
    }
}
