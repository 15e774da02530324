package games.my.mrgs.internal.api;

/**
 * Per-request timeouts in milliseconds; 0 keeps the client's value.
 */
public final class RequestTimeouts {
    private final long connectTimeoutMillis;
    private final long readTimeoutMillis;
    private final long writeTimeoutMillis;

    RequestTimeouts(Builder builder) {
        connectTimeoutMillis = builder.connectTimeout;
        readTimeoutMillis = builder.readTimeout;
        writeTimeoutMillis = builder.writeTimeout;
    }

    public long connectTimeoutMillis() {
        return connectTimeoutMillis;
    }

    public long readTimeoutMillis() {
        return readTimeoutMillis;
    }

    public long writeTimeoutMillis() {
        return writeTimeoutMillis;
    }

    public static final class Builder {
        private long connectTimeout;
        private long readTimeout;
        private long writeTimeout;

        public Builder connectTimeout(long millis) {
            connectTimeout = millis;
            return this;
        }

        public Builder readTimeout(long millis) {
            readTimeout = millis;
            return this;
        }

        public Builder writeTimeout(long millis) {
            writeTimeout = millis;
            return this;
        }

        public RequestTimeouts build() {
            return new RequestTimeouts(this);
        }
    }
}
