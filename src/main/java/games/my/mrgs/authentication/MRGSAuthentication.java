package games.my.mrgs.authentication;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * Interface to work with social network authentication.
 */
public interface MRGSAuthentication {

    /**
     * Requests social network user authorization. You should listen login result in callback listener.
     *
     * @param activity current activity
     * @param callback {@link MRGSLoginCallback} callback callback used to notify result
     */
    void login(@NonNull Activity activity, @NonNull MRGSLoginCallback callback);

    /**
     * Requests social network user authorization. You should listen login result in callback listener.
     *
     * @param activity current activity
     * @param permissions use for request specific scope for specific network
     * @param callback use for retrieve result
     */
    void login(@NonNull Activity activity, List<String> permissions, @NonNull MRGSLoginCallback callback);

    /**
     * Requests social network user authorization. You should listen login result in callback listener.
     *
     * @param callback {@link MRGSLoginCallback} callback callback used to notify result
     */
    @Deprecated
    void login(@NonNull MRGSLoginCallback callback);

    /**
     * Requests social network user authorization. You should listen login result in callback listener.
     *
     * @param permissions use for request specific scope for specific network
     * @param callback use for retrieve result
     */
    @Deprecated
    void login(List<String> permissions, @NonNull MRGSLoginCallback callback);

    /**
     * Logs the user out.
     */
    void logout();

    /**
     * Social id in game.
     *
     * @return User social id.
     */
    @NonNull
    String getSocialId();

    /**
     * Check that user is logged in. Synchronous version
     *
     * @return true if user is logged in
     */
    boolean isLoggedIn();

    /**
     * @param callback to consume boolean result
     */
    void isLoggedIn(@NonNull BiConsumer<Boolean, MRGSError> callback);

    /**
     * Set callback to listen logout from external sources.
     *
     * @param listener listener to use
     */
    void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener);

    /**
     * Method to get avatar of the user.
     *
     * @param socialId user to find avatar for
     * @param width avatar desired width
     * @param height avatar desired height
     * @param callback use for getting avatar
     */
    void getUserAvatar(@NonNull MRGSUser socialId, int width, int height, @NonNull MRGSAvatarCallback callback);

    /**
     * Method to get avatar of the user.
     *
     * @param user to find avatar for
     * @param callback use for getting avatar
     */
    void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback);

    /**
     * Method to get current access token.
     *
     * @param callback receives the access token or an error
     */
    void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback);

    /**
     * Method to get current user.
     *
     * @param callback receives the user or an error
     */
    void getCurrentUser(@NonNull UserCallback callback);

    /**
     * Callback to be notified about external logout.
     */
    interface OnExternalLogoutListener {

        /**
         * called on logout.
         *
         * @param network that was logouted externally
         */
        void onExternalLogout(String network);
    }

    /**
     * Callback to receive a user or an error.
     */
    interface UserCallback {

        /**
         * called on success.
         *
         * @param user is requested
         */
        void onSuccess(@NonNull MRGSUser user);

        /**
         * called on error.
         *
         * @param error result of request
         */
        void onError(@NonNull MRGSError error);
    }
}
