/*
 * Receives the outcome of an asynchronous call: either an I/O failure or a response.
 */
package games.my.mrgs.internal.api;

import java.io.IOException;

public interface Callback {
    void onFailure(Call call, IOException e);
    void onResponse(Call call, HttpResponse response);
}
