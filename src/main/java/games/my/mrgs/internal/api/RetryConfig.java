package games.my.mrgs.internal.api;

import java.io.IOException;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

/**
 * Retry rule carried as a request's tag: handler(number of the coming retry, request, last
 * response) says whether RetryInterceptor tries again. By default it does.
 */
public final class RetryConfig {
    public Function3<IntHolder, Request, HttpResponse, Boolean> handler = (attempt, request, response) -> true;

    /**
     * RetryInterceptor2's rule: up to maxAttempts retries after a server error (5xx) or an I/O
     * failure, the n-th retry waiting n seconds.
     */
    private int maxAttempts = 2;
    private Function3<IntHolder, Request, HttpResponse, Boolean> responseRetryPredicate =
            (attempt, request, response) -> response.getCode() >= 500;
    private Function3<IntHolder, Request, Throwable, Boolean> throwableRetryPredicate =
            (attempt, request, throwable) -> throwable instanceof IOException;
    private Function2<RetryAttempt, Integer, Number> delayFunction = (attempt, retry) -> retry * 1000L;

    public int maxAttempts() {
        return maxAttempts;
    }

    public Function3<IntHolder, Request, HttpResponse, Boolean> responseRetryPredicate() {
        return responseRetryPredicate;
    }

    public Function3<IntHolder, Request, Throwable, Boolean> throwableRetryPredicate() {
        return throwableRetryPredicate;
    }

    public Function2<RetryAttempt, Integer, Number> delayFunction() {
        return delayFunction;
    }

    public void disableRetries() {
        maxAttempts = 0;
    }

    public void enableRetries() {
        maxAttempts = 2;
    }
}
