package games.my.mrgs.authentication.crm;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.crm.internal.CRMWrapper;
import games.my.mrgs.authentication.crm.internal.SubscribeParamsImpl;
import games.my.mrgs.authentication.crm.internal.SubscriptionUrlParamsImpl;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

/**
 * Allows to work with CRM subscriptions.
 */
public abstract class MRGSCRM {

    /**
     * Volatile so a thread that sees a non-null value on the unlocked read in getInstance also
     * sees a fully built CRMWrapper.
     */
    private static volatile MRGSCRM instance;

    /**
     * Subscribe to the event with parameters
     *
     *
     * @param activity from which the method will be called
     * @param params of the event
     */
    public abstract void subscribe(@NonNull Activity activity, @NonNull SubscribeParams params);

    /**
     * Subscribe to the event with parameters
     *
     * @param activity from which the method will be called
     * @param params of the event
     * @param onError validation error consumer
     */
    public abstract void subscribe(@NonNull Activity activity, @NonNull SubscribeParams params, Consumer<MRGSError> onError);

    /**
     * Request subscription url to the event that corresponds parameters
     *
     * @param params of the event
     * @param listener - is used to receive subscription url that corresponds parameters or error
     */
    public abstract void requestSubscriptionUrl(@NonNull SubscriptionUrlParams params, @NonNull BiConsumer<String, MRGSError> listener);

    /**
     * Request subscribed networks.
     *
     * @param listener - is used to receive subscribed networks or an error in case of failed request
     */
    public abstract void isSubscribed(@NonNull BiConsumer<List<MRGSCRMSubscription>, MRGSError> listener);

    /**
     * Request subscribed networks of supplied userId
     *
     * @param userId - user id to check
     * @param listener - is used to receive subscribed networks or an error in case of failed request
     */
    public abstract void isSubscribed(String userId, @NonNull BiConsumer<List<MRGSCRMSubscription>, MRGSError> listener);

    /**
     * Register OnSubscribed event listener
     *
     * @param listener - listener to subscribe
     */
    public abstract void setOnSubscribedListener(OnSubscribedListener listener);

    /**
     * A container that describes a subscribtion event parameters
     */
    public abstract static class SubscribeParams {

        /**
         * Get subscription network
         *
         * @return network to subscribe
         */
        @NonNull
        public abstract MRGSCRMNetwork getNetwork();

        /**
         * Get userId
         *
         * @return userId
         */
        public abstract String getUserId();

        /**
         * Get an email
         *
         * @return An email
         */
        public abstract String getEmail();

        /**
         * A builder for the SubscribeParams class
         */
        public interface Builder {

            /**
             * Set user id
             *
             * @param userId user id
             * @return Builder
             */
            @NonNull
            Builder setUserId(String userId);

            /**
             * Set email
             *
             * @param email email
             * @return Builder
             */
            @NonNull
            Builder setEmail(String email);

            /**
             * Creates the SubscribeParams instance based on builder collected data
             * @return Not null  {@link MRGSCRM.SubscribeParams} instance
             */
            @NonNull
            SubscribeParams build();
        }

        /**
         * Create a builder
         *
         * @param network to subscribe
         * @return new Builder
         */
        @NonNull
        public static Builder newBuilder(@NonNull MRGSCRMNetwork network) {
            // The network is fixed when the builder is created. Only the user id and the email can
            // be set after that.
            return new SubscribeParamsImpl.Builder(network);
        }

    }

    /**
     * A container that describes a subscription url parameters for subscribtion event
     */
    public abstract static class SubscriptionUrlParams {


        /**
         * Get subscription network
         *
         * @return network to subscribe
         */
        @NonNull
        public abstract MRGSCRMNetwork getNetwork();

        /**
         * Get userId
         *
         * @return userId
         */
        public abstract String getUserId();

        /**
         * Get an email
         *
         * @return An email
         */
        public abstract String getEmail();


        /**
         * A builder for SubscriptionUrlParams class
         */
        public interface Builder {
            /**
             * Set user id
             *
             * @param userId user id
             * @return Builder
             */
            @NonNull
            Builder setUserId(String userId);

            /**
             * Set email
             *
             * @param email email
             * @return Builder
             */
            @NonNull
            Builder setEmail(String email);

            /**
             * Creates the SubscriptionUrlParams instance based on builder collected data
             * @return Not null  {@link MRGSCRM.SubscriptionUrlParams} instance
             */
            @NonNull
            SubscriptionUrlParams build();
        }

        /**
         * Create a builder
         *
         * @param network to subscribe
         * @return new Builder
         */
        @NonNull
        public static Builder newBuilder(@NonNull MRGSCRMNetwork network) {
            // Same pattern as SubscribeParams.newBuilder: the network is required up front, and
            // the user id and email are optional setters.
            return new SubscriptionUrlParamsImpl.Builder(network);
        }

    }

    /**
     * Interface definition for a callback to be invoked when some networks of current user are subscribed
     */
    public interface OnSubscribedListener {

        /**
         * @param subscriptions Networks subscribed
         * @see #setOnSubscribedListener
         */
        void onSubscribed(@NonNull List<MRGSCRMSubscription> subscriptions);
    }

    /**
     * Creates the single CRMWrapper on first use. Every caller gets the same object, and the lock
     * is taken only until that object exists.
     */
    @NonNull
    public static MRGSCRM getInstance() {
        // fast check
        MRGSCRM result = instance;
        // Fast path: once the instance exists, this return avoids locking on every call.
        if (result != null) {
            return result;
        }

        // Second check under the lock. Two threads can both pass the fast check, and only the
        // first one inside may create the instance.
        synchronized (MRGSCRM.class) {
            // without double check object will be created and reassigned to instance
            // each time when this method is called.
            if (instance == null) {
                instance = new CRMWrapper();
            }
            // Read again under the lock so the value returned is the stored one, whichever thread
            // created it.
            result = instance;
        }

        return result;
    }
}
