package games.my.mrgs.gdpr;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.gdpr.internal.GDPR;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * GDPR SDK API @n
 * <font color="red">@b Warning! It `s thread safe global public singleton.</font>
 *
 */
abstract public class MRGSGDPR
{
    /**
     * Lazily creates the single GDPR instance on first use. The first check skips locking once the
     * instance exists, and the second check under the lock stops two racing threads from each
     * building one.
     */
    @NonNull
    public static MRGSGDPR getInstance()
    {
        // Reads the volatile field once into a local, so the fast path does one volatile read and
        // returns the same reference it checked.
        MRGSGDPR instance = MRGSGDPR.instance;
        if (instance != null)
            return instance;

        synchronized (MRGSGDPR.class)
        {
            // Read again under the lock, because another thread may have assigned the instance
            // between the unlocked check and taking the monitor.
            instance = MRGSGDPR.instance;
            if (instance == null)
            {
                instance = new GDPR();
                // Assigned only after construction is complete, so other threads see either null
                // or a finished instance.
                MRGSGDPR.instance = instance;
            }
        }
        return instance;
    }

    /**
     * Must stay volatile. Without it, the unlocked read in getInstance could see the reference
     * before the constructor's writes are visible.
     */
    private static volatile MRGSGDPR instance = null;

    public static final String TAG = "MRGSGDPR";

    /**
     Sets up gdpr-displaying module @n
     * You should call setOnShowListener before that if you want to know whether user accepted agreement or not.

     @param context Your application (or activity) context @b Don't use this method before this context is ready (first activity onCreate)

     @param gameId  ID of your project
     @param secretKey SecretKey of your project
     */
    public abstract void setup(@NonNull Context context, @NonNull String gameId, @NonNull String secretKey);

    /**
     @brief Resets module. @n
     * Removes user`s agreement from local storage. @n
     * You can use this method for debug. Or in some game where user can disagree to GDPR.

     @param context Your application (or activity) context @b Don't use this method before this context is ready (first activity onCreate)
     */
    public abstract void resetModule(@NonNull Context context);

    /**
     @brief Determines user`s country for EU. @n
      * You will have callback called on your listener.

     @param context Your application (or activity) context @b Don't use this method before this context is ready (first activity onCreate)
     */
    @Deprecated
    public abstract void shouldShowGDPR(@NonNull Activity context, @NonNull String urlAddress, boolean onlyEU, MRGSGDPRAsyncStatus asyncStatus);



    /**
     @brief Determines user`s country for EU. @n
      * You will have callback called on your listener.

     @param context Your application (or activity) context @b Don't use this method before this context is ready (first activity onCreate)
     */
    public abstract void shouldShowAgreement(@NonNull Activity context, @NonNull BiConsumer<MRGSGDPRShowReason, MRGSGDPRAgreement> asyncStatus);

    /**
     @b Deprecated! @b DO @b NOT @b USE!
     */
    @Deprecated
    public abstract void showDefaultAgreementAtActivity(Activity activity, String projectId);

    /**
     @b Deprecated! @b DO @b NOT @b USE!
     */
    @Deprecated
    public abstract void showAgreementAtActivity(@NonNull Activity activity, @NonNull final String filePath, @NonNull final String projectId);

    /**
     @b Deprecated! @b DO @b NOT @b USE!
     */
    @Deprecated
    public abstract void setDelegate(MRGSGDPRDelegate delegate);

    /**
     @b Deprecated! @b DO @b NOT @b USE!
     */
    @Deprecated
    public abstract void setPublisherUpdateFile(String filePath);

    /**
     @brief Sets on or off agreement with personalized advertising. @n
     * It will make impact only if user had just shown agreement. @n
     * So please call 'withAdvertising(is ads enabled at settings)' before every showAgreement
     or 'setUserHasAcceptedAgreement'.

     @deprecated You should use MRGSGDPRShowParams and showAgreement.


     */
    @Deprecated
    public abstract void withAdvertising(boolean withAdvertising);


    /**
     @brief Sets agreement accepted true/false

     @param context Your application (or activity) context

     @param accepted    True if agreement just shown to user and user has accepted.
                        @n False if agreement just shown to user and user has declined.

     @param withAdvertising
     True - if accepted with advertising. @n
     False - if accepted without advertising.

     @param language Agreement advertising language in format "en" or "ru" or "de" and etc.
     */
    @Deprecated
    public abstract void setUserHasAcceptedAgreement(@NonNull Context context, boolean accepted, boolean withAdvertising, @NonNull String language);

    /**
     @b Deprecated! @b DO @b NOT @b USE!
     */
    @Deprecated
    public abstract void setLocalizationLanguage(String language);

    /**
     @b Deprecated! @b DO @b NOT @b USE!
     */
    @Deprecated
    public abstract void setBackgroundColor(int r, int g, int b);

    /**
     @b Deprecated! @b DO @b NOT @b USE!
     */
    @Deprecated
    public abstract void setBackgroundColor(float r, float g, float b, float a);

    @Deprecated
    public abstract void setBackgroundColor(float r, float g, float b);

    /**
     @return Time of last user agreement acceptance.

     @param context Your application (or activity) context
     */
    @Deprecated
    public abstract int getAgreementTime(@NonNull Context context);

    /**
     * @param context Your application (or activity) context
     * @return Agreement version last accepted by user.
     */
    @Deprecated
    public abstract int getAgreedVersion(@NonNull Context context);

    /**
     @return Agreement last accepted by user otherwise null.

     @param context Your application (or activity) context
     */
    public abstract MRGSGDPRAcceptedAgreement getAcceptedAgreement(@NonNull Context context);

    /**
     @return Supported localizations for default local agreement in format "ru".
     @param context Your application (or activity) context
     */
    @Deprecated
    @NonNull
    public abstract List<String> getSupportedLocalizations(@NonNull Context context);


    /**
     @return Supported localizations for default local agreement.
     @param context Your application (or activity) context
     */
    @NonNull
    public abstract List<MRGSGDPRLocalization> getLocalizations(@NonNull Context context);


    /**
     @b Deprecated! @b DO @b NOT @b USE!
     */
    @Deprecated
    public abstract void setUseWebViewForExternalLinks(boolean useWebView);

    /**
     @return user preference for advertising
     @param activity
     */
    public abstract int getCurrentCCPAUserPreference(@NonNull Activity activity);

    /**
     @return Return value of whether the alert's CCPA button should be shown or hidden.
     * @param activity
     */
    public abstract boolean shouldShowCCPAButton(@NonNull Activity activity);

    /**
     * Per the setup documentation, register this before setup if the caller needs to learn whether
     * the user accepted the agreement.
     */
    public abstract void setOnShowListener(OnShowListener listener);

    /**
     @brief
     * Shows UI with gdpr localizations.

     @param activity
     */
    public abstract void showAgreement(@NonNull Activity activity);

    /**
     @brief
     * Shows UI with gdpr localizations.

     @param activity
     @param params configured params for gdpr showing.
     See method "MRGSGDPRShowParams".
     */
    public abstract void showAgreement(@NonNull Activity activity, MRGSGDPRShowParams params);

    /**
     @brief Shows UI with gdpr localizations.

     @param activity
     @param callback this callback is called on the UI thread.
     only if the was an error showing the agreement or if agreement succeeded.

     @param params configured params for gdpr showing.
     See method "MRGSGDPRShowParams".
     */
    public abstract void showAgreement(@NonNull Activity activity, MRGSGDPRShowParams params, BiConsumer<MRGSGDRPShowResult, MRGSError> callback);

    /**
     @brief Shows UI with gdpr localizations and automatically apply by default params.
     {@link games.my.mrgs.gdpr.MRGSGDPRShowParams}.

     @param activity
     @param callback this callback is called on the UI thread.
     only if the was an error showing the agreement or if agreement succeeded.
     */
    public abstract void showAgreement(@NonNull Activity activity, BiConsumer<MRGSGDRPShowResult, MRGSError> callback);

    /**
     * Allows run GDPR without coppa
     * @param value
     */
    public abstract void onlyEU(boolean value);

    /**
     * Checks on EU or on Gdpr
     * @param activity
     * @param url current url
     */
    @Deprecated
    public abstract void checkIfUserGetsUnderGDPR(Activity activity,String url,MRGSGDPRAsyncStatus listener);

    /**
     * Enables automatic flow for american coppa control
     * @param appId app id
     * @param publicToken public token
     */
    @Deprecated
    public abstract void enableAutomaticCOPPAFlow(@NonNull String appId, @NonNull String publicToken);

    /**
     * Changes user preference for CCPA control
     * @param activity
     * @param value
     */
    public abstract void setUserChangedCCPAPreferences(@NonNull Activity activity, int value);


    public abstract void onAgreementAccepted(@NonNull Context context,boolean isUserConsisted);

    /**
     * Opens link with WebView
     * @param activity
     * @param link external url-link
     * @param title link description
     */
    public abstract void openLinkInWebView(@NonNull Context activity, String link, @NonNull String title);


    /**
     * Legacy callback for the deprecated shouldShowGDPR and checkIfUserGetsUnderGDPR calls.
     */
    @Deprecated
    public interface MRGSGDPRAsyncStatus
    {
        /**
         * Async status for MRGSGDPR methods which were called before
         * @param gdprApply - true if user is in EU, false otherwise
         */
        void onAsyncStatus(boolean gdprApply);
    }

    /**
     * Legacy listener registered through the deprecated setDelegate.
     */
    @Deprecated
    public interface MRGSGDPRDelegate
    {
        /**
         * Reports acceptance, including whether advertising was agreed to.
         */
        void userHasAcceptedGDPR(boolean agreedWithAdvertising);

        /**
         * Reports that the agreement could not be shown. No error detail is passed.
         */
        void errorShowingAgreement();
    }

    /**
     * Listener for agreement outcomes, registered through setOnShowListener. Exactly one of its
     * two methods describes each outcome.
     */
    public interface OnShowListener
    {
        /**
         * Called when the agreement was accepted. The result is never null.
         */
        void onAgreementAccepted(@NonNull MRGSGDRPShowResult result);

        /**
         * Called when showing the agreement failed. The error is never null.
         */
        void onAgreementError(@NonNull MRGSError error);
    }
}
