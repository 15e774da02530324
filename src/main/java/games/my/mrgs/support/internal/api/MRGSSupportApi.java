/*
 * Declares the two profile requests, deletion by user and device and cancellation of a deletion
 * ticket. Neither returns a result to the caller.
 */
package games.my.mrgs.support.internal.api;

import androidx.annotation.NonNull;

public interface MRGSSupportApi {

    void deleteProfile(@NonNull final String userId, @NonNull final String deviceId);

    void cancelProfileDeletion(@NonNull final String userId, final long ticketId);
}
