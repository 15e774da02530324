package games.my.mrgs.support;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.support.internal.MyGamesSupportWrapper;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Public entry point for the support widget. getInstance always supplies the MyGamesSupportWrapper
 * implementation.
 */
public abstract class MRGSMyGamesSupport {

    /**
     * No user has been set.
     */
    public static final int ERROR_USER_NOT_SET = 1010;

    public static final int ERROR_PROJECT_ID_INVALID = 1011;

    /**
     * There was some failure which was not captured or handled by SDK.
     */
    public static final int UNKNOWN_ERROR = 1020;

    /**
     * Request failed due to invalid parameters.
     */
    public static final int INVALID_PARAMS = 1021;

    /**
     * Request failed due to network error.
     */
    public static final int NETWORK_ERROR = 1022;

    /**
     * The ticket was not found.
     */
    public static final int TICKET_NOT_FOUND = 1023;

    /**
     * themeName is the string sent for each theme. The constant order also matters, because the
     * widget config parcels a theme by its ordinal.
     */
    public enum WidgetTheme {

        /**
         * Light color theme.
         */
        LIGHT("light-default"),

        /**
         * Dark color theme.
         */
        DARK("dark-default"),

        /**
         * Dark orange color theme.
         */
        DARK_ORANGE("dark-orange"),

        /**
         * System color theme.
         */
        SYSTEM("");

        @NonNull
        public final String themeName;

        WidgetTheme(@NonNull String themeName) {
            this.themeName = themeName;
        }
    }

    public static final class Credential implements Parcelable {

        private static final String J_NETWORK = "network";
        private static final String J_TOKEN = "token";

        public enum SocialNetwork {
            /**
             * Login via Facebook.
             */
            FACEBOOK("fb"),

            /**
             * Login via the MY_GAMES account.
             */
            MY_GAMES("mygames");

            /**
             * shortName is what toMRGSMap writes under the network key.
             */
            final String shortName;

            SocialNetwork(String shortName) {
                this.shortName = shortName;
            }
        }

        @NonNull
        public final SocialNetwork socialNetwork;

        @NonNull
        public final String token;

        public Credential(@NonNull SocialNetwork socialNetwork, @NonNull String token) {
            this.socialNetwork = socialNetwork;
            this.token = token;
        }

        Credential(Parcel in) {
            // Parcels carry the enum ordinal, so reordering or inserting SocialNetwork constants
            // changes what an already-written parcel decodes to. The read order must mirror
            // writeToParcel.
            socialNetwork = SocialNetwork.values()[in.readInt()];
            token = in.readString();
        }

        /**
         * Keys are network and token. The network value is the short name, e.g. fb for FACEBOOK.
         */
        @NonNull
        public MRGSMap toMRGSMap() {
            MRGSMap map = new MRGSMap();
            map.put(J_NETWORK, socialNetwork.shortName);
            map.put(J_TOKEN, token);
            return map;
        }

        /**
         * Two credentials are equal only when both the network and the token match. hashCode uses
         * the same two fields, so they stay consistent.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Credential that = (Credential) o;

            if (socialNetwork != that.socialNetwork) return false;
            return token.equals(that.token);
        }

        @Override
        public int hashCode() {
            int result = socialNetwork.hashCode();
            result = 31 * result + token.hashCode();
            return result;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(socialNetwork.ordinal());
            dest.writeString(token);
        }

        /**
         * Android looks up this field to rebuild credentials, including those inside a widget
         * config's typed list.
         */
        public static final Creator<Credential> CREATOR = new Creator<Credential>() {
            @Override
            public Credential createFromParcel(Parcel in) {
                return new Credential(in);
            }

            @Override
            public Credential[] newArray(int size) {
                return new Credential[size];
            }
        };
    }

    /**
     * volatile makes the fully constructed wrapper visible to threads that read the field without
     * taking the lock.
     */
    @NonNull
    private static volatile MRGSMyGamesSupport instance;

    @NonNull
    public static MRGSMyGamesSupport getInstance() {
        // Double-checked locking: the local copy means the volatile field is read once on the fast
        // path. The second check inside the lock stops two racing threads from each creating a
        // wrapper.
        MRGSMyGamesSupport localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSMyGamesSupport.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new MyGamesSupportWrapper();
                }
            }
        }
        return localInstance;
    }

    /**
     * Sets custom user ID for the support SDK.
     */
    public abstract void setCustomUserId(@Nullable String userId);

    /**
     * @return custom user ID set by {@link MRGSMyGamesSupport#setCustomUserId(String)}
     */
    @Nullable
    public abstract String getCustomUserId();

    /**
     * Sets {@link MRGSMyGamesSupportNotificationListener}
     * @param listener - callback for notifications
     */
    public abstract void setSupportNotificationListener(@Nullable MRGSMyGamesSupportNotificationListener listener);

    /**
     * Opens the support widget from {@link Activity} <code>activity</code>
     * @param activity - rootActivity for open support widget
     */
    public abstract void show(@NonNull Activity activity);

    /**
     * Opens the support widget from {@link Activity} <code>activity</code>
     * @param activity - rootActivity for open support widget
     * @param callback - callback for the launch result
     */
    public abstract void show(@NonNull Activity activity, @Nullable Consumer<MRGSError> callback);

    /**
     * Opens the support widget from {@link Activity} <code>activity</code>
     * @param activity - rootActivity for open support widget
     * @param config - MRGSMyGamesSupportWidgetConfig for setup widget parameters
     */
    public abstract void show(@NonNull Activity activity, @Nullable MRGSMyGamesSupportWidgetConfig config);

    /**
     * Opens the support widget from {@link Activity} <code>activity</code>
     * @param activity - rootActivity for open support widget
     * @param config - MRGSMyGamesSupportWidgetConfig for setup widget parameters
     * @param callback callback for the launch result
     */
    public abstract void show(@NonNull Activity activity, @Nullable MRGSMyGamesSupportWidgetConfig config, @Nullable Consumer<MRGSError> callback);

    /**
     * Checks for new notifications.
     * @param callback - gets count of new notifications and error if check was failed
     */
    public abstract void checkTickets(@NonNull BiConsumer<Integer, MRGSError> callback);

    /**
     * Requests account deletion.
     * @param callback gets the deletion ticket or an error.
     */
    public abstract void requestAccountDeletion(@NonNull BiConsumer<MRGSMyGamesSupportTicket, MRGSError> callback);

    /**
     * Cancels an account deletion request.
     * @param ticketId id of the deletion ticket
     * @param callback gets the error if the cancellation fails.
     */
    public abstract void cancelAccountDeletionRequest(long ticketId, @NonNull Consumer<MRGSError> callback);
}
