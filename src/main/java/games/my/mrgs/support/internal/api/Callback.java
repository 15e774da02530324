/*
 * A typed callback for an API call: onResponse gets the response, and onFailure gets the throwable
 * from a failed call.
 */
package games.my.mrgs.support.internal.api;

import androidx.annotation.NonNull;

public interface Callback<T> {
    void onResponse(@NonNull final Response<T> response);

    void onFailure(@NonNull final Throwable t);
}
