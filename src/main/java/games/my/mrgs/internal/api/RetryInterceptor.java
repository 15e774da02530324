/*
 * Adds a User-Agent header and an mrgs-request-unique-id header, sends the request and retries up
 * to three times, so there are at most four attempts, sleeping 3, 6 and then 9 seconds before each
 * retry. A retry is made for a null response or for any code other than 200, 400 or 404, unless
 * the request's RetryConfig tag has a handler that says no. Each retry carries a fresh unique id
 * plus the previous id and the last failure's code and message.
 */
package games.my.mrgs.internal.api;

import android.util.Pair;

import games.my.mrgs.MRGSUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class RetryInterceptor implements Interceptor {
    private static final long retryDelayMillis;

    static {
        retryDelayMillis = TimeUnit.SECONDS.toMillis(3);
    }

    // Missing responses and codes other than 200, 400 and 404 may be retried.
    private boolean shouldRetry(int failCount, Request request, HttpResponse response) {
        if (response == null) {
            return true;
        } else {
            int code = response.getCode();
            if (200 != code && 400 != code && 404 != code) {
                return invokeRetryHandler(failCount, request, response);
            }
        }

        return false;
    }

    private boolean invokeRetryHandler(int failCount, Request request, HttpResponse response) {
        RetryConfig handler = request.tag;
        if (handler == null) {
            return true;
        } else {
            // The handler sees a 1-based count: after the first failure failCount is 0, so the
            // handler is passed 1.
            IntHolder retryCount = new IntHolder(failCount + 1);
            return (Boolean)handler.handler.invoke(retryCount, request, response);
        }
    }

    private Request rebuildRequest(Request request, HttpResponse response) {
        Pair previousId = null;
        Iterator iterator = request.getHeaders().iterator();

        while(iterator.hasNext()) {
            Pair header = (Pair)iterator.next();
            if (((String)header.first).equals("mrgs-request-unique-id")) {
                previousId = header;
                break;
            }
        }

        if (previousId != null) {
            // The old id is taken out of the passed request's own headers list, and its value is
            // sent on as mrgs-previous-request-identifier, which is empty if no id was found.
            request.headers.remove(previousId);
        }

        String failMessage = "code: " + response.getCode() + " message: " + response.getMessage();
        return request.newBuilder().addHeader("mrgs-request-unique-id", MRGSUtils.generateUniqueId()).addHeader("mrgs-previous-request-identifier", previousId != null ? (String)previousId.second : "").addHeader("mrgs-previous-request-fail-reason", failMessage).build();
    }

    private Request withUniqueId(Request request) {
        return request.newBuilder().addHeader("mrgs-request-unique-id", MRGSUtils.generateUniqueId()).build();
    }

    private Request withUserAgent(Request request) {
        return request.newBuilder().addHeader("User-Agent", "MRGSHTTPRequest").build();
    }

    @Override
    public HttpResponse intercept(Chain chain) throws IOException {
        Request firstRequest = chain.request();
        Request request = withUniqueId(withUserAgent(firstRequest));
        HttpResponse response = chain.proceed(request);
        int failCount = 0;
        int maxRetries = 3;

        // The retry decision reads the tag from firstRequest, the one the chain handed in, not
        // from the rebuilt request.
        while(failCount < maxRetries && this.shouldRetry(failCount, firstRequest, response)) {
            ++failCount;

            try {
                Thread.sleep((long)failCount * retryDelayMillis);
            } catch (InterruptedException e) {
            }

            request = this.rebuildRequest(request, response);
            response = chain.proceed(request);
        }

        return response;
    }
}
