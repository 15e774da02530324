package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;

import java.util.List;

/**
 * Interface to work with social relations.
 */
public interface MRGSSocial {

    /**
     * Show dialog with list of friends to send game request.
     *
     * @param requestMessage message that will appear in request
     * @param requestTitle title
     * @param filterAppUsers show all friends or just application users
     * @param callback {@link GameRequestResultCallback} use for handle result
     */
    void sendGameRequest(String requestMessage, String requestTitle, boolean filterAppUsers, @NonNull MRGSSocial.GameRequestResultCallback callback);

    /**
     * Sends game request to the listed users.
     *
     * @param message message that will appear in request
     * @param title title
     * @param filterAppUsers show all friends or just application users
     * @param socialIdList list of social ids to whom request is addressed
     * @param callback {@link GameRequestResultCallback} use for handle result
     */
    void sendGameRequest(String message, String title, boolean filterAppUsers, List<String> socialIdList, @NonNull MRGSSocial.GameRequestResultCallback callback);

    /**
     * Get list of friends using application.
     *
     * @param callback {@link FriendsCallback} use for handle result
     */
    void getFriends(@NonNull MRGSSocial.FriendsCallback callback);

    /**
     * Get gameRequests that user recieved recently
     *
     * @param callback {@link GameRequestCallback} use for handle result
     */
    void getGameRequests(@NonNull GameRequestCallback callback);

    /**
     * Delete game request by requestId
     *
     * @param requestId id of request
     * @param callback {@link GameRequestDeleteCallback} to handle result
     */
    void deleteGameRequest(@NonNull String requestId, @NonNull GameRequestDeleteCallback callback);

    /**
     * Method to get information about user by socialId
     *
     * @param socialId to find user
     * @param callback use for getting the user
     */
    void getUserWithId(@NonNull String socialId, @NonNull MRGSAuthentication.UserCallback callback);

    /**
     * Method to get information about users by socialIds
     *
     * @param socialIds to find users
     * @param callback use for getting the users
     */
    void getUsersWithId(@NonNull List<String> socialIds, @NonNull MRGSSocial.FriendsCallback callback);
    /**
     * Stores game request delete answers
     */
    interface GameRequestDeleteCallback {
        /**
         * calls if game request was deleted
         */
        void onSuccess();

        /**
         * calls if game request wasn't deleted
         *
         * @param error arrived result of request
         */
        void onError(@NonNull MRGSError error);
    }

    /**
     * Stores game requests callback answers
     */
    interface GameRequestCallback {
        /**
         * Calls on success request
         *
         * @param gameRequests received gameRequests
         */
        void onSuccess(@NonNull MRGSList gameRequests);

        /**
         * Calls when error occurred
         *
         * @param error occurred error during request processing
         */
        void onError(@NonNull MRGSError error);
    }

    /**
     * Stores friend list callback answers
     */
    interface FriendsCallback {
        /**
         * calls in case of success
         *
         * @param friendList arrived result of request
         */
        void onSuccess(@NonNull List<MRGSUser> friendList);

        /**
         * calls in case of error
         *
         * @param error arrived result of request
         */
        void onError(@NonNull MRGSError error);
    }


    /**
     * Stores game request callback answers
     */
    interface GameRequestResultCallback {

        /**
         * calls in case of success
         *
         * @param list arrived result of request
         */
        void onSuccess(@NonNull List<String> list);

        /**
         * calls in case of error
         *
         * @param error arrived result of request
         */
        void onError(@NonNull MRGSError error);
    }

    /**
     * Result of a share action. onSuccess takes no arguments, so nothing about what was shared
     * comes back, and failures arrive only through onError.
     */
    interface ShareCallback {
        /**
         * called on success
         */
        void onSuccess();

        /**
         * calls in case of error
         *
         * @param error arrived result of request
         */
        void onError(@NonNull MRGSError error);
    }
}
