/*
 * Callback pair: onResult receives an HttpResponse, and onError receives the failure instead.
 */
package games.my.support.internal;

public interface ResultListener {

    void onResult(HttpResponse result);

    void onError(Throwable throwable);
}
