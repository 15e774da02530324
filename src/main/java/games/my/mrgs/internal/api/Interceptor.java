/*
 * An interceptor receives a Chain with the current request and the client's timeouts and SSL
 * factory. Calling proceed passes a request to the next stage and yields its response.
 */
package games.my.mrgs.internal.api;

import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;

public interface Interceptor {
    HttpResponse intercept(Interceptor.Chain chain) throws IOException;

    interface Chain {
        Request request();

        HttpResponse proceed(Request request) throws IOException;

        int connectTimeoutMillis();

        int readTimeoutMillis();

        int writeTimeoutMillis();

        SSLSocketFactory sslSocketFactory();
    }
}
