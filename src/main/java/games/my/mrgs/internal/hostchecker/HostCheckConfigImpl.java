/*
 * Holds the retry and timeout settings for a host check as an immutable value, created through the
 * nested builder. The builder starts from no retries, no retry delay and ten-second connect and
 * read timeouts. It checks each value as it is set. build copies the current values into a new
 * config, so one builder can produce several configs.
 */
package games.my.mrgs.internal.hostchecker;

import games.my.mrgs.MRGSHostChecker;

import java.util.concurrent.TimeUnit;

public final class HostCheckConfigImpl extends MRGSHostChecker.HostCheckConfig {
    private final long connectTimeoutMs;
    private final long readTimeoutMs;
    private final int retryCount;
    private final long retryDelayMs;

    /**
     * Stores the values as given, with no checks; only the builder's setters validate, so a direct
     * caller must supply in-range values itself.
     */
    public HostCheckConfigImpl(int retryCount, long retryDelayMs, long connectTimeoutMs, long readTimeoutMs) {
        this.retryCount = retryCount;
        this.retryDelayMs = retryDelayMs;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
    }

    @Override
    public long getConnectTimeoutMs() {
        return this.connectTimeoutMs;
    }

    @Override
    public long getReadTimeoutMs() {
        return this.readTimeoutMs;
    }

    @Override
    public int getRetryCount() {
        return this.retryCount;
    }

    @Override
    public long getRetryDelayMs() {
        return this.retryDelayMs;
    }

    public static final class HostCheckConfigBuilder extends MRGSHostChecker.HostCheckConfig.Builder {

        private int retryCount = 0;
        private long retryDelayMs = 0;
        /**
         * Both timeout defaults are ten seconds converted to milliseconds, 10000, and apply
         * whenever the matching setter is never called.
         */
        private long connectTimeoutMs = TimeUnit.SECONDS.toMillis(10L);
        private long readTimeoutMs = TimeUnit.SECONDS.toMillis(10L);

        @Override
        public MRGSHostChecker.HostCheckConfig build() {
            return new HostCheckConfigImpl(this.retryCount, this.retryDelayMs, this.connectTimeoutMs, this.readTimeoutMs);
        }

        @Override
        public MRGSHostChecker.HostCheckConfig.Builder setConnectTimeoutMs(long connectTimeoutMs) {
            // Accepts 1 through 2147483647, the largest int. A value of 0 or 2147483648 throws and
            // leaves the earlier value in place.
            if (1 > connectTimeoutMs || connectTimeoutMs >= 2147483648L) {
                throw new IllegalArgumentException(
                        "connectTimeoutMs must be between 1 and 2147483647");
            }
            this.connectTimeoutMs = connectTimeoutMs;
            return this;
        }

        @Override
        public MRGSHostChecker.HostCheckConfig.Builder setReadTimeoutMs(long readTimeoutMs) {
            if (1 > readTimeoutMs || readTimeoutMs >= 2147483648L) {
                throw new IllegalArgumentException("readTimeoutMs must be between 1 and 2147483647");
            }
            this.readTimeoutMs = readTimeoutMs;
            return this;
        }

        @Override
        public MRGSHostChecker.HostCheckConfig.Builder setRetryCount(int retryCount) {
            // Zero is allowed and is also the default; only negative counts are rejected.
            if (retryCount < 0) {
                throw new IllegalArgumentException("retryCount must not be negative");
            }
            this.retryCount = retryCount;
            return this;
        }

        @Override
        public MRGSHostChecker.HostCheckConfig.Builder setRetryDelayMs(long retryDelayMs) {
            // Zero means no pause between retries; unlike the timeouts, there is no upper bound
            // here.
            if (retryDelayMs < 0) {
                throw new IllegalArgumentException("retryDelayMs must not be negative");
            }
            this.retryDelayMs = retryDelayMs;
            return this;
        }
    }
}
