/*
 * Runs one Request through the client's interceptors followed by HttpUrlConnectionInterceptor,
 * using an InterceptorChain that starts at index 0. execute does this on the caller's thread.
 * enqueue wraps the callback in an AsyncCall and gives it to the client's Dispatcher, and the
 * dispatcher's finished is called once the call ends, whether it succeeded, failed or was
 * rejected.
 */
package games.my.mrgs.internal.api;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

class RealCall implements Call {

    private final HttpClient client;
    private final Request originalRequest;

    RealCall(HttpClient client, Request originalRequest) {
        this.client = client;
        this.originalRequest = originalRequest;
    }

    @Override
    public void enqueue(Callback responseCallback) {
        client.dispatcher().enqueue(new AsyncCall(responseCallback));
    }

    HttpResponse getResponseWithInterceptorChain() throws IOException {
        // Add the interceptors requested by the caller.
        List interceptors = new ArrayList<>(client.interceptors());

        // The connection interceptor always runs last.
        interceptors.add(new HttpUrlConnectionInterceptor());

        InterceptorChain interceptorChain = new InterceptorChain(originalRequest, this, interceptors,
                client.sslSocketFactory(), client.connectTimeout(), client.readTimeout(), client.writeTimeout(), 0);
        return interceptorChain.proceed(originalRequest);
    }

    @Override
    public HttpResponse execute() throws IOException {
        HttpResponse response = getResponseWithInterceptorChain();
        return response;
    }

    final class AsyncCall implements Runnable {

        private final Callback callback;

        AsyncCall(Callback callback) {
            this.callback = callback;
        }

        void executeOn(ExecutorService executorService) {
            boolean success = false;
            try {
                executorService.execute(this);
                success = true;
                // The finally block still runs after this return, but success keeps it from
                // calling finished on an accepted call, because run reports that itself.
                return;
            } catch (RejectedExecutionException e) {
                InterruptedIOException ioException = new InterruptedIOException(e.getMessage());
                ioException.initCause(e);
                callback.onFailure(RealCall.this, ioException);
            } finally {
                if (!success) {
                                        client.dispatcher().finished(this); // This call is no longer running!
                }
            }
        }

        @Override
        public void run() {
            boolean success = false;
            try {
                HttpResponse response = getResponseWithInterceptorChain();
                // If onResponse throws an IOException, the flag keeps that exception from also
                // being reported to onFailure.
                success = true;
                callback.onResponse(RealCall.this, response);
            }
            catch (IOException e) {
                if (!success) callback.onFailure(RealCall.this, e);
            } finally {
                client.dispatcher().finished(this);
            }
        }
    }
}
