package games.my.mrgs.authentication.crm;

import androidx.annotation.NonNull;

/**
 * One subscribed network and the time it was subscribed, returned as a long.
 */
public interface MRGSCRMSubscription {
    /**
     * @return Subscribed network type
     */
    @NonNull
    MRGSCRMNetwork getNetwork();

    /** @return Subscription time. */
    long getSubscribedAt();
}
