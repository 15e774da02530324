/*
 * Declares the MyGames store billing API, including region-availability queries and browser mode,
 * on top of MRGSBilling. A single MyGamesBillingImpl instance is created lazily with
 * double-checked locking on a volatile field. MRGSBillingModule initialises that same instance and
 * may install it as the default billing.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.optional.BiConsumer;

public abstract class MRGSMyGamesBilling extends MRGSBilling {

    static final String TAG = "MRGSMyGamesBilling";
    /**
     * MRGSBillingModule compares the billing substitution parameter against this value.
     */
    public static final String BILLING_MY_GAMES = "my-games";

    @Deprecated
    public abstract void isAvailableInCurrentRegion(@NonNull BiConsumer<Boolean, MRGSError> callback);

    public abstract void setBrowserModeEnabled(boolean enabled);

    public abstract void requestRegionAvailability(@NonNull final BiConsumer<MRGSMyGamesBillingRequestRegionResult, MRGSError> callback);

    public abstract void requestRegionAvailability(
            final MRGSMyGamesBillingRequestRegionParams requestRegionParams,
            @NonNull final BiConsumer<MRGSMyGamesBillingRequestRegionResult, MRGSError> callback
    );

    @NonNull
    public static MRGSMyGamesBilling getInstance() {
        // Reads the volatile field once on the fast path. The lock is taken only while no instance
        // exists, and the field is checked again inside it so two threads cannot both create one.
        MRGSMyGamesBilling localInstance = myGamesInstance;
        if (localInstance == null) {
            synchronized (MRGSMyGamesBilling.class) {
                localInstance = myGamesInstance;
                if (localInstance == null) {
                    myGamesInstance = localInstance = new MyGamesBillingImpl();
                }
            }
        }
        return localInstance;
    }

    /**
     * Volatile ensures a thread that sees a non-null reference also sees the fully constructed
     * instance.
     */
    private static volatile MRGSMyGamesBilling myGamesInstance;
}
