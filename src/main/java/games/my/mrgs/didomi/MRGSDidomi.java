package games.my.mrgs.didomi;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import games.my.mrgs.didomi.internal.MRGSDidomiImpl;

import io.didomi.sdk.DidomiInitializeParameters;
import io.didomi.sdk.functionalinterfaces.DidomiEventListener;
import io.didomi.sdk.models.CurrentUserStatus;
import io.didomi.sdk.models.UserStatus;

/**
 * Wrapper around the Didomi SDK for collecting user consent.
 */
public abstract class MRGSDidomi {

    /**
     * @return MRGSDidomi object
     */
    @NonNull
    public static MRGSDidomi getInstance() {
        // Double-checked locking. The volatile field is read once into a local on the fast path,
        // and read again under the lock before creating.
        MRGSDidomi localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSDidomi.class) {
                localInstance = instance;
                if (localInstance == null) {
                    // The instance is always MRGSDidomiImpl. MRGSDidomiModule casts to that type.
                    localInstance = new MRGSDidomiImpl();
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    /**
     * volatile lets other threads see a fully constructed instance once the field is non-null.
     */
    private static volatile MRGSDidomi instance;

    /**
     * Views of the preference screen.
     */
    public enum Views {
        PURPOSES("purposes"),
        SENSITIVE_PERSONAL_INFORMATION("sensitive-personal-information"),
        VENDORS("vendors");

        /**
         * Fixed string carried with each view. Changing it changes the value the implementation
         * receives for that view.
         */
        public final String originalView;

        Views(@NonNull String originalView) {
            this.originalView = originalView;
        }
    }

    /**
     * Initialize the Didomi SDK with an API key.
     * @param apiKey The API key of the Didomi SDK.
     */
    public abstract void setup(@NonNull Context context, @NonNull String apiKey);

    /**
     * Initialize the Didomi SDK with parameters.
     * @param parameters - parameters for the Didomi SDK.
     */
    public abstract void setup(@NonNull Context context, @NonNull DidomiInitializeParameters parameters);

    /**
     * Sets whether the SDK should automatically re-initialize itself.
     * @param autoReinitialize Should the SDK automatically re-initialize itself?
     */
    public abstract void setAutoReInitialize(boolean autoReinitialize);

    /**
     * Set the Didomi's event listener
     * @param listener is a user listener
     */
    public abstract void setOnDidomiListener(MRGSDidomiListener listener);

    /**
     * Determines if a consent notice must be shown to the user. When this returns true, the
     * notice should be shown by calling {@link #showNotice(Activity)} or {@link #showNotice(p_2)}.
     * @return true if a notice must be shown to the user, false otherwise
     */
    public abstract boolean isConsentRequired();

    /**
     * Checks if the user has already accepted consent notice.
     * @return true if the user has already accepted consent form otherwise false
     */
    public abstract boolean hasAcceptedAgreement();

    /**
     * Checks if the user has accepted consent advertising.
     * @return true if the user has accepted consent advertising otherwise false
     */
    public abstract boolean hasAcceptedAdvertising();

    /**
     * Checks if the user has accepted consent to share personalized data
     * @return true if the user has accepted consent to share personalized data otherwise false
     */
    public abstract boolean hasAcceptedPersonalizedAdvertising();

    /**
     * Show the notice form to the user.
     * @param activity The current activity.
     */
    public abstract void showNotice(@NonNull Activity activity);

    /**
     * Show the notice form to the user.
     * @param activity The current activity.
     */
    public abstract void showNotice(@NonNull FragmentActivity activity);

    /**
     * Show the preference screen to the user.
     * @param activity The current activity.
     * @param view     The view you want to show to your user.
     */
    public abstract void showPreferences(@NonNull Activity activity, Views view);

    /**
     * Show the preference screen to the user.
     * @param activity The current activity.
     */
    public abstract void showPreferences(@NonNull Activity activity);

    /**
     * Show the preference screen to the user.
     * @param view The view you want to show to your user.
     */
    public abstract void showPreferences(@NonNull FragmentActivity activity, Views view);

    /**
     * Show the preference screen to the user.
     * @param activity The current activity.
     */
    public abstract void showPreferences(@NonNull FragmentActivity activity);

    /**
     * Add an event listener for the SDK.
     * @param listener The event listener.
     */
    public abstract void addEventListener(@NonNull DidomiEventListener listener);

    /**
     * Remove a previously registered event listener.
     * @param listener The event listener to be removed.
     */
    public abstract void removeEventListener(@NonNull DidomiEventListener listener);

    /**
     * Returns true if the user status should be collected.
     */
    public abstract boolean shouldUserStatusBeCollected();

    /**
     * Reset the user's data.
     */
    public abstract void reset();

    /**
     * User status.
     */
    public abstract UserStatus getUserStatus();

    /**
     * Enables or disables the Firebase consent setting.
     *
     * @param enabled
     */
    public abstract void enableFirebaseConsentSetting(boolean enabled);

    /** The user's current choice per purpose and vendor; null until the SDK is ready. */
    public abstract CurrentUserStatus getCurrentUserStatus();

    /** Initialization is skipped when the user's country is not a TCF country. */
    public abstract void setCheckCountryBeforeInit(boolean enable);

    /** Initialization is skipped when the SDK isn't ready after this many seconds (0: never). */
    public abstract void setInitTimeout(int timeoutSec);

    /** Why the SDK's initialization was given up. */
    public enum InitializationSkipReason {
        NOT_TCF_COUNTRY,
        TIMEOUT
    }
}
