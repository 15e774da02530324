package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

/**
 * Gathers a result from the store in one or more steps and hands it to the callback once.
 */
public interface Collector<T> {
    void collect(@NonNull ResultCallback<T> callback);

    interface ResultCallback<T> {
        void onSuccess(@NonNull T result);

        void onFailed(@NonNull MRGSError error);
    }
}
