/*
 * A prepared request, run synchronously with execute or asynchronously through enqueue with a
 * callback.
 */
package games.my.mrgs.internal.api;

import java.io.IOException;

public interface Call {
    HttpResponse execute() throws IOException;

    void enqueue(Callback responseCallback);
}
