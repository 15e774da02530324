package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.hostchecker.HostCheckConfigImpl;
import games.my.mrgs.internal.hostchecker.HostChecker;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

/**
 * Public entry point for probing a list of hosts. The shared instance returned by getInstance() is
 * a HostChecker.
 */
public abstract class MRGSHostChecker
{
    /**
     *  Invalid host
     */
    public static final int ERROR_INVALID_HOST              = -1;

    /**
     *  Unknown host
     */
    public static final int ERROR_UNKNOWN_HOST             = -2;

    /**
     *  Connection timed out
     */
    public static final int ERROR_TIMEOUT                   = -3;

    /**
     *  Connection refused
     */
    public static final int ERROR_CONNECTION_REFUSED        = -4;

    /**
     *  SSL error
     */
    public static final int ERROR_SSL                       = -5;

    /**
     *  General network error
     */
    public static final int ERROR_NETWORK                   = -6;

    /**
     *  Unknown error
     */
    public static final int ERROR_UNKNOWN                   = -7;

    /**
     * Additional config to specify the behavior of the service
     */
    public abstract static class HostCheckConfig
    {
        /**
         * Creates new builder for HostCheckConfig
         * @return a builder instance
         */
        @NonNull
        public static HostCheckConfig.Builder newBuilder()
        {
            // Each call returns a fresh HostCheckConfigImpl builder, so builders are never shared
            // between callers.
            return new HostCheckConfigImpl.HostCheckConfigBuilder();
        }

        /**
         * Gets connection timeout for backend checking
         * @return millis of the timeout
         */
        public abstract long getConnectTimeoutMs();

        /**
         * Gets reading timeout for backend checking
         * @return millis of the timeout
         */
        public abstract long getReadTimeoutMs();

        /**
         * Gets number of retries
         * @return number of attempts
         */
        public abstract int getRetryCount();

        /**
         * Gets delay between attempts
         * @return millis of the delay
         */
        public abstract long getRetryDelayMs();

        /**
         * Builder of HostCheckConfig
         */
        public abstract static class Builder
        {
            /**
             * Sets connection timeout for backend checking
             * @param connectTimeoutMs timeout in millis
             * @return builder
             */
            @NonNull
            public abstract Builder setConnectTimeoutMs(long connectTimeoutMs);

            /**
             * Sets read timeout for backend checking
             * @param readTimeoutMs timeout in millis
             * @return builder
             */
            @NonNull
            public abstract Builder setReadTimeoutMs(long readTimeoutMs);

            /**
             * Sets number of retries
             * @param retryCount number of attempts
             * @return builder
             */
            @NonNull
            public abstract Builder setRetryCount(int retryCount);

            /**
             * Sets delay in millis between attempts
             * @param retryDelayMs delay in millis
             * @return builder
             */
            @NonNull
            public abstract Builder setRetryDelayMs(long retryDelayMs);

            /**
             * Builds HostCheckConfig instance
             * @return a config
             */
            @NonNull
            public abstract HostCheckConfig build();
        }
    }

    /**
     * Result of hosts checking
     */
    public interface HostCheckResult
    {
        @NonNull
        public List<HostInfo> getHosts();
        @NonNull
        public List<UnreachableHostInfo> getUnreachableHosts();
        public HostInfo getBestHost();
    }

    /**
     * Unreachable host info
     */
    public interface UnreachableHostInfo
    {
        @NonNull
        String getHost();
        @NonNull
        MRGSError getError();
    }

    /**
     * Reachable host info
     */
    public interface HostInfo
    {
        @NonNull
        String getHost();
        long getResponseTimeMs();
        int getHttpStatusCode();
    }

    /**
     * The result is handed to the consumer rather than returned.
     */
    public abstract void check(@NonNull List<String> hosts, @NonNull HostCheckConfig config,
                               @NonNull Consumer<HostCheckResult> consumer);

    public abstract void check(@NonNull List<String> hosts, @NonNull Consumer<HostCheckResult> consumer);


    /**
     * Volatile so that a thread reading this field without the lock sees a fully constructed
     * instance.
     */
    private static volatile MRGSHostChecker instance;

    /**
     * Gets the shared host checker instance
     *
     * @return host checker
     */
    @NonNull
    public static MRGSHostChecker getInstance()
    {
        // The field is copied into a local so the common path reads the volatile field only once.
        MRGSHostChecker i = instance;
        if (i == null)
        {
            synchronized (MRGSHostChecker.class)
            {
                // The field is read again under the lock because another thread may have created
                // the instance since the first check. Without this, two HostChecker instances
                // could be made.
                i = instance;
                if (i == null) instance = i = new HostChecker();
            }
        }
        return i;
    }
}
