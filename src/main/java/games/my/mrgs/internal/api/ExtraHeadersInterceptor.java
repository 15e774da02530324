package games.my.mrgs.internal.api;

import java.io.IOException;

/**
 * Tells the server which SDK build sends the request and that JSON is expected back.
 */
public final class ExtraHeadersInterceptor implements Interceptor {
    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        Request request = chain.request().newBuilder()
                .addHeader("Accept", "application/json")
                .addHeader("mrgs-sdk-version", "6.38.4:11443")
                .build();
        return chain.proceed(request);
    }
}
