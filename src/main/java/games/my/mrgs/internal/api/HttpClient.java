/*
 * Immutable HTTP client settings built by Builder: timeouts in milliseconds, a Dispatcher, an
 * optional SSL socket factory and caller interceptors. newCall pairs the client with a Request in
 * a RealCall. RealCall reads these values when it builds its interceptor chain and uses the
 * dispatcher for enqueued calls.
 */
package games.my.mrgs.internal.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

public class HttpClient {

    private final int connectTimeout;
    private final int readTimeout;
    private final int writeTimeout;

    private final Dispatcher dispatcher;
    private final List interceptors;

    private final SSLSocketFactory sslSocketFactory;

    HttpClient(Builder builder) {
        connectTimeout = builder.connectTimeout;
        readTimeout = builder.readTimeout;
        writeTimeout = builder.writeTimeout;
        dispatcher = builder.dispatcher;
        sslSocketFactory = builder.sslSocketFactory;
        // unmodifiableList wraps the builder's list rather than copying it, so interceptors added
        // to the same Builder later also appear in clients already built from it.
        interceptors = Collections.unmodifiableList(builder.interceptors);
    }

    /**
     * Connect timeout in milliseconds.
     */
    public int connectTimeout() {
        return connectTimeout;
    }

    /**
     * Read timeout in milliseconds.
     */
    public int readTimeout() {
        return readTimeout;
    }

    /**
     * Write timeout in milliseconds.
     */
    public int writeTimeout() {
        return writeTimeout;
    }

    Dispatcher dispatcher() {
        return dispatcher;
    }

    public SSLSocketFactory sslSocketFactory() {
        return sslSocketFactory;
    }

    /**
     * Returns an immutable list of interceptors.
     */
    public List interceptors() {
        return interceptors;
    }

    /**
     * Prepares the {@code request} to be executed at some point in the future.
     */
    public Call newCall(Request request) {
        // Each call gets a new RealCall; nothing is sent until execute or enqueue runs.
        return new RealCall(this, request);
    }

    public static final class Builder {

       int connectTimeout = 10000;
       int readTimeout = 10000;
       int writeTimeout = 0;

       /**
        * Created once per Builder, so every client built from one Builder shares the same
        * Dispatcher.
        */
       final Dispatcher dispatcher = new Dispatcher();

       SSLSocketFactory sslSocketFactory;
         final List interceptors = new ArrayList();

        public HttpClient.Builder addInterceptor(Interceptor interceptor) {
            if (interceptor == null) {
                throw new IllegalArgumentException("interceptor == null");
            } else {
                this.interceptors.add(interceptor);
                return this;
            }
        }

        public HttpClient.Builder connectTimeout(long timeout, TimeUnit timeUnit) {
            // checkDuration turns the value into whole milliseconds and throws for negatives, for
            // values above Integer.MAX_VALUE ms, and for positive values that round down to 0; for
            // example, 500 microseconds is rejected as too small.
            this.connectTimeout = RequestUtils.checkDuration("connectTimeout", timeout, timeUnit);
            return this;
        }

        public HttpClient.Builder readTimeout(long timeout, TimeUnit timeUnit) {
            this.readTimeout = RequestUtils.checkDuration("readTimeout", timeout, timeUnit);
            return this;
        }

        public HttpClient.Builder writeTimeout(long timeout, TimeUnit timeUnit) {
            this.writeTimeout = RequestUtils.checkDuration("writeTimeout", timeout, timeUnit);
            return this;
        }

        public HttpClient build() {
            return new HttpClient(this);
        }
    }
}
