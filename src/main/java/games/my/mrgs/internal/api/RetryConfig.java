package games.my.mrgs.internal.api;

import kotlin.jvm.functions.Function3;

/**
 * Retry rule carried as a request's tag: handler(number of the coming retry, request, last
 * response) says whether RetryInterceptor tries again. By default it does.
 */
public final class RetryConfig {
    public Function3<IntHolder, Request, HttpResponse, Boolean> handler = (attempt, request, response) -> true;
}
