package games.my.mrgs.ump;

import android.app.Activity;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.ump.internal.UmpImpl;
import games.my.mrgs.utils.optional.Consumer;

@Keep
public abstract class MRGSUmp {

    /**
     * volatile so the double-checked lock in getInstance publishes a fully built UmpImpl.
     */
    private static volatile MRGSUmp instance;

    /**
     * Creates the single UmpImpl lazily on first call, and every later call returns that same
     * object.
     */
    @NonNull
    public static MRGSUmp getInstance() {
        if (instance == null) {
            synchronized (MRGSUmp.class) {
                if (instance == null) {
                    instance = new UmpImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Sets up UMP with the given activity and parameters.
     *
     * @param activity initialization context.
     * @param setupParams initialization parameters.
     */
    public abstract void setup(@NonNull Activity activity, @NonNull MRGSUmpSetupParams setupParams);

    /**
     * Sets the listener for UMP events.
     *
     * @param listener a {@link MRGSUmpListener} instance.
     */
    public abstract void setOnUmpListener(MRGSUmpListener listener);

    /**
     * Displays the consent notice form.
     *
     * @param activity context which is used to show the form.
     * @param optionalCallback callback that consumes an {@link MRGSError}.
     */
    public abstract void showNotice(@NonNull Activity activity, @NonNull Consumer<MRGSError> optionalCallback);

    /**
     * Displays the privacy preferences form.
     *
     * @param activity context which is used to show the form.
     * @param optionalCallback callback that consumes an {@link MRGSError}.
     */
    public abstract void showPreferences(@NonNull Activity activity, @NonNull Consumer<MRGSError> optionalCallback);

    public abstract void reset();

    public abstract boolean isPrivacyOptionsRequired();

    public abstract boolean hasAcceptedAgreement();

    public abstract boolean hasAcceptedAdvertising();

    public abstract boolean shouldUserStatusBeCollected();

    public abstract boolean hasAcceptedPersonalizedAdvertising();

    @Keep
    public enum InitializationSkipReason {
        NOT_TCF_COUNTRY,
        TIMEOUT
    }
}
