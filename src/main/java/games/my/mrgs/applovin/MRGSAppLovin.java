package games.my.mrgs.applovin;

import androidx.annotation.NonNull;

import games.my.mrgs.applovin.internal.FallbackAppLovin;

/**
 * Entry point for the AppLovin SDK integration.
 */
public abstract class MRGSAppLovin {

    /**
     * Volatile so a thread that sees a non-null value on the unlocked read also sees a fully built
     * object.
     */
    private static volatile MRGSAppLovin instance;

    @NonNull
    public static MRGSAppLovin getInstance() {
        // fast check
        MRGSAppLovin result = instance;
        if (result != null) {
            return result;
        }

        synchronized (MRGSAppLovin.class) {
            // without double check object will be created and reassigned to instance
            // each time when this method is called.
            if (instance == null) {
                // The new object forwards to a NotInitializedAppLovin delegate, so calls made
                // before setup only log.
                instance = new FallbackAppLovin();
            }
            result = instance;
        }

        return result;
    }

    /**
     * This method start sending AppLovin revenue info to MRGS.
     *
     * @param value defines if this feature should be used or not.
     */
    public abstract void enablePaidRevenueListener(boolean value);
}
