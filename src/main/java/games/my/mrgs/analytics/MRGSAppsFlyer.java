package games.my.mrgs.analytics;

import android.util.Log;

import androidx.annotation.NonNull;

import com.appsflyer.AFPurchaseDetails;
import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerInAppPurchaseValidationCallback;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLinkListener;

import java.util.Map;

/**
 * Base class for implementing own realization of AppsFlyer functional if needed
 */

public abstract class MRGSAppsFlyer {
    /**
     * Protected, so subclasses log under the same tag as forceCustomerUserId.
     */
    protected static final String TAG = "MRGSAppsFlyer";
    /**
     * Static, so one value is shared by every subclass and instance. The shown code only ever
     * clears it (in forceCustomerUserId). Once cleared it stays false for the life of the class.
     */
    protected static boolean isMRGSUserIdEnabled = true;

    /**
     * Force using the specified userId as AppsFlyer customer_user_id,
     * disabling setting it by default.
     *
     * @param userId The string specifies an unique user ID defined by the partner.
     *               This can not be an empty string or null string, must be set before calling the RegisterEvent API
     *               or Create ONE LINK API, or be used automatically send to the In-App events and registration events.
     */
    public static void forceCustomerUserId(String userId) {
        // The flag is cleared before the id reaches AppsFlyerLib. Nothing here restores it, so a
        // later call with another id keeps the default user id disabled.
        isMRGSUserIdEnabled = false;
        // The non-empty rule in the doc is the caller's duty. The value, null included, is passed
        // to AppsFlyerLib as given.
        AppsFlyerLib.getInstance().setCustomerUserId(userId);
        // The id is written to the verbose log as given.
        Log.v(TAG, "forceCustomerUserId: " + userId);
    }


    /**
     * The listener type is the local MRGSAppsFlyerConversionListener. Its callbacks carry
     * conversion data as a JSON string rather than AppsFlyer map types.
     */
    public abstract void setConversionListener(@NonNull MRGSAppsFlyerConversionListener conversionListener);

    public abstract void setDeepLinkListener(DeepLinkListener deepLinkListener);

    /**
     * Overloads are chosen at compile time. sendEvent("x", null) matches both this String form and
     * the Map form below, so it does not compile without a cast.
     */
    public abstract void sendEvent(@NonNull String eventName, String eventValue);

    /**
     * The raw Map type means keys and values are not type-checked by the compiler.
     */
    public abstract void sendEvent(@NonNull String eventName, Map eventValuesMap);


    /**
     * When the user decides to validate in-app purchases:
     *
     * @param details    AFPurchaseDetails is the final list of the following data which AppsFlyer SDK receives:
     *                   * PurchaseType - AFPurchaseType.ONE_TIME_PURCHASE or AFPurchaseType.SUBSCRIPTION
     *                   * SignatureData - for android only
     *                   * receiptData - purchase receipt data.
     *                   * Signature - Google Play Store public key - for android only
     *                   * AdditionalParameters - additional map parameters to send with request.
     *                   * ExtraEventValues - extra map parameters to send along with the purchase event.
     *                   * PurchaseRevenueData - purchase revenue data. This is used to extract price and currency. The
     *                   object structure is according to platform
     */
    public abstract void validateAndLogInAppPurchase(@NonNull AFPurchaseDetails details);


    /**
     * Validate In-App Purchase Events.
     *
     * @param details                                AFPurchaseDetails is the final list of the following data which AppsFlyer SDK receives:
     *                                               * PurchaseType - AFPurchaseType.ONE_TIME_PURCHASE or AFPurchaseType.SUBSCRIPTION
     *                                               * SignatureData - for android only
     *                                               * receiptData - purchase receipt data.
     *                                               * Signature - Google Play Store public key - for android only
     *                                               * AdditionalParameters - additional map parameters to send with request.
     *                                               * ExtraEventValues - extra map parameters to send along with the purchase event.
     *                                               * PurchaseRevenueData - purchase revenue data. This is used to extract price and currency. The
     *                                               object structure is according to platform
     */
    public abstract void validateAndLogInAppPurchase(@NonNull AFPurchaseDetails details,
                                                     AppsFlyerInAppPurchaseValidationCallback callback);


    /**
     * @param details              AFPurchaseDetails is the final list of the following data which AppsFlyer SDK receives:
     *                             * PurchaseType - AFPurchaseType.ONE_TIME_PURCHASE or AFPurchaseType.SUBSCRIPTION
     *                             * SignatureData - for android only
     *                             * receiptData - purchase receipt data.
     *                             * Signature - Google Play Store public key - for android only
     *                             * AdditionalParameters - additional map parameters to send with request.
     *                             * ExtraEventValues - extra map parameters to send along with the purchase event.
     *                             * PurchaseRevenueData - purchase revenue data. This is used to extract price and currency. The
     *                             object structure is according to platform
     * @param additionalParameters Optional parameters to be send - your extra additional parameters to be sent along
     *                             with the purchase event.
     */
    public abstract void validateAndLogInAppPurchase(@NonNull AFPurchaseDetails details,
                                                     Map<String, String> additionalParameters);

    /**
     * @param details                AFPurchaseDetails is the final list of the following data which AppsFlyer SDK receives:
     * @param additionalParameters   Optional parameters to be send - your extra additional parameters to be sent along
     *                               with the purchase event.
     * @param appsflyerValidationCallback Listener to notify the success/failure in case the validation fails in AppsFlyer
     */
    public abstract void validateAndLogInAppPurchase(@NonNull AFPurchaseDetails details,
                                                     Map<String, String> additionalParameters,
                                                     AppsFlyerInAppPurchaseValidationCallback appsflyerValidationCallback);


    @NonNull
    public abstract String getAppsFlyerId();

    /**
     * Get set or generated user identifier.
     * The string specifies an unique user ID defined by the partner.
     * This can not be an empty string or null string, must be set before calling the RegisterEvent API
     * or Create ONE LINK API, or be used automatically send to the In-App events and registration events.
     */
    @NonNull
    public abstract String getCustomerUserId();

    /**
     * Consent is passed as the AppsFlyer type directly, so callers depend on the AppsFlyer library
     * here.
     */
    public abstract void setConsentData(@NonNull AppsFlyerConsent consentData);

    /**
     * Notifies that CMP consent collection has finished.
     */
    public abstract void onCMPConsentCollectionFinished();

    /**
     * Collects AppsFlyer Conversion Data from the AppsFlyer server
     * after application declared on AppsFlyer service.
     **/
    public interface MRGSAppsFlyerConversionListener {

        /**
         * Successfully collect Data.
         *
         * @param conversionData - The collected Conversion Data in JSON format.
         */
        void onConversionDataSuccess(String conversionData);

        /**
         * There is a failure during the Conversion Data collection process.
         *
         * @param error - The error description string.
         */
        void onConversionDataFail(String error);

        /**
         * Retargeting app flow
         *
         * @param conversionData - The collected Conversion Data in JSON format.
         */
        void onAppOpenAttribution(String conversionData);

        /**
         * Retargeting app flow didn't succeed.
         *
         * @param error - The error description string.
         */
        void onAttributionFailure(String error);
    }
}
