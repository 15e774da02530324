package games.my.mrgs.internal.api;

import java.io.IOException;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

/**
 * Hands a request to the interceptor at index; each proceed moves one link further.
 */
final class InterceptorChain implements Interceptor.Chain {
    private final Request request;
    private final RealCall call;
    private final List interceptors;
    private final SSLSocketFactory sslSocketFactory;
    private final int connectTimeout;
    private final int readTimeout;
    private final int writeTimeout;
    private final int index;

    InterceptorChain(Request request, RealCall call, List interceptors, SSLSocketFactory sslSocketFactory,
                     int connectTimeout, int readTimeout, int writeTimeout, int index) {
        this.request = request;
        this.call = call;
        this.interceptors = interceptors;
        this.sslSocketFactory = sslSocketFactory;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.writeTimeout = writeTimeout;
        this.index = index;
    }

    @Override
    public Request request() {
        return request;
    }

    @Override
    public HttpResponse proceed(Request request) throws IOException {
        if (index >= interceptors.size()) {
            throw new IllegalStateException("No interceptor left to handle " + request.getUrl());
        }
        InterceptorChain next = new InterceptorChain(request, call, interceptors, sslSocketFactory,
                connectTimeout, readTimeout, writeTimeout, index + 1);
        Interceptor interceptor = (Interceptor) interceptors.get(index);
        HttpResponse response = interceptor.intercept(next);
        if (response == null) {
            throw new NullPointerException("interceptor " + interceptor + " returned null");
        }
        return response;
    }

    @Override
    public int connectTimeoutMillis() {
        return connectTimeout;
    }

    @Override
    public int readTimeoutMillis() {
        return readTimeout;
    }

    @Override
    public int writeTimeoutMillis() {
        return writeTimeout;
    }

    @Override
    public SSLSocketFactory sslSocketFactory() {
        return sslSocketFactory;
    }
}
