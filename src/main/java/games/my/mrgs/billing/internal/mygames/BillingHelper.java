/*
 * Converts what comes back from the web billing flow and purchase broadcasts into BillingResult
 * values, Purchase2 lists and JSON strings. Intent extras are read for a response code, a message
 * and purchase JSON; purchase-result JSON is mapped to a code and message by its status field;
 * product bundle fields are merged into, or copied into, a JSON string. Missing or malformed input
 * is logged and becomes code 6 or a null return rather than an exception. It also builds the
 * redirect URI used by the browser flow.
 */
package games.my.mrgs.billing.internal.mygames;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.BrowserHelper;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/*package*/ final class BillingHelper {

    /*package*/ static final String RESPONSE_CODE = "response_code";
    /*package*/ static final String RESPONSE_MESSAGE = "response_message";
    /*package*/ static final String INAPP_PURCHASE_DATA = "inapp_purchase_data";

    private BillingHelper() {}

    /**
     * BILLING_TAG is the host part of the URI built by getRedirectScheme; the three status
     * constants below are the only status values purchaseResult recognises.
     */
    private static final String BILLING_TAG = "games.my.mrgs.billing";
    private static final String STATUS_KEY = "status";
    private static final String DETAIL_KEY = "detail";
    private static final String SUCCESSFUL_PURCHASE = "successfulPurchase";
    private static final String FAILED_PURCHASE = "failedPurchase";
    private static final String CANCELLED_PAYMENT = "cancelledPayment";
    /**
     * A null intent yields code 6 with the internal-error message. Otherwise code and message are
     * read from the extras independently, so extras without response_code give 0 and extras
     * without response_message give an empty message.
     */
    public static BillingResult parseResult(Intent intent) {
        if(intent == null) {
            return BillingResult.builder()
                    .setResponseCode(6)
                    .setResponseMessage("An internal error occurred.")
                    .build();
        }
        return BillingResult.builder()
                .setResponseCode(retrieveResultCode(intent.getExtras()))
                .setResponseMessage(retrieveResultMessage(intent.getExtras()))
                .build() ;
    }


    /**
     * Extracts a single purchase from the given {@link Bundle},
     * returning a {@link List} with a single item {@link Purchase2} or {@code null} otherwise.
     *
     * @param bundle bundle containing the purchase JSON
     * @return a single item purchase.
     */
    public static List<Purchase2> getPurchasesFromBundle(Bundle bundle) {
        // Returns null, not an empty list, both for a null bundle and for purchase data that
        // cannot be parsed, so callers must handle null.
        if (bundle == null) return null;
        final Purchase2 purchase = toPurchase(bundle.getString(INAPP_PURCHASE_DATA));

        if (purchase == null) {
            MRGSLog.d("BillingHelper#retrievePurchases: couldn't retrieve purchase");
            return null;
        }

        return Collections.singletonList(purchase);
    }

    private static int retrieveResultCode(Bundle bundle) {
        if (bundle == null) {
            MRGSLog.d("BillingHelper#retrieveResultCode: bundle is null.");
            return 6;
        }

        // A missing key counts as code 0, while a value of another type, such as the String "0" or
        // a Long, gives code 6; a null bundle also gives 6.
        Object code = bundle.get(RESPONSE_CODE);
        if (code == null) {
            return 0;
        } else if (code instanceof Integer) {
            return (int) code;
        } else {
            String message = "Unexpected type for bundle response code: " + code.getClass().getName();
            MRGSLog.d("BillingHelper#retrieveResultCode: " + message);
            return 6;
        }
    }

    @NonNull
    public static String retrieveResultMessage(Bundle bundle) {
        if (bundle == null) {
            MRGSLog.d("BillingHelper#retrieveResultMessage: bundle is null.");
            return "";
        }

        // Every failure case falls back to an empty string, so the result is never null, as the
        // @NonNull return requires.
        Object message = bundle.get(RESPONSE_MESSAGE);
        if (message == null) {
            return "";
        } else if (message instanceof String) {
            return (String) message;
        } else {
            String textMessage = "Unexpected type for message: " + message.getClass().getName();
            MRGSLog.d("BillingHelper#retrieveResultMessage: " + textMessage);
            return "";
        }
    }

    /**
     * Converts a {@link String} representing a purchase into its purchase
     * representation. Returns null if the data is invalid.
     *
     * @param data the purchase json
     * @return a {@link Purchase2} representation of the json data
     */
    private static Purchase2 toPurchase(String data) {
        // Null or empty data is rejected before parsing; a JSONException from the Purchase2
        // constructor is also turned into null, so no exception reaches callers.
        if (data == null || data.length() == 0) {
            MRGSLog.d("BillingHelper#toPurchase: Received a bad purchase data.");
            return null;
        }

        try {
            return new Purchase2(data);
        } catch (JSONException exception) {
            MRGSLog.d("BillingHelper#toPurchase: Received an invalid purchase data: " + data);
            return null;
        }
    }

    @NonNull
    public static BillingResult purchaseResult(String purchaseResult) {
        // Mapping by status: successfulPurchase gives 0 and "OK"; failedPurchase gives 5 with the
        // detail text, e.g. {"status":"failedPurchase","detail":"x"} gives 5 and "x", or the
        // internal-error message when detail is empty; cancelledPayment gives 1 with an empty
        // message; any other or missing status gives 6; text that is not JSON gives 6 with the
        // invalid-data message.
        if (purchaseResult == null || purchaseResult.isEmpty()) {
            return BillingResult.builder().setResponseCode(6)
                    .setResponseMessage("Purchase result is empty.").build();
        }
        try {
            JSONObject result = new JSONObject(purchaseResult);
            // optString returns "" for a missing status, so a result without that key falls
            // through to the final branch instead of throwing.
            if (SUCCESSFUL_PURCHASE.equals(result.optString(STATUS_KEY))) {
                return BillingResult.builder()
                        .setResponseCode(0)
                        .setResponseMessage("OK")
                        .build();
            } else if (FAILED_PURCHASE.equals(result.optString(STATUS_KEY))) {
                String detail = result.optString(DETAIL_KEY);
                if (detail == null || detail.isEmpty()) {
                    detail = "An internal error occurred.";
                }
                return BillingResult.builder()
                        .setResponseCode(5)
                        .setResponseMessage(detail)
                        .build();
            } else if(CANCELLED_PAYMENT.equals(result.optString(STATUS_KEY))) {
                return BillingResult.builder()
                        .setResponseCode(1)
                        .setResponseMessage("")
                        .build();
            } else {
                return BillingResult.builder()
                        .setResponseCode(6)
                        .setResponseMessage("An internal error occurred.")
                        .build();
            }
        } catch (JSONException exception) {
            MRGSLog.d("BillingHelper#purchaseResult: Received an invalid purchase data: " + purchaseResult);
            return BillingResult.builder()
                    .setResponseCode(6)
                    .setResponseMessage("Received an invalid purchase data.")
                    .build();
        }
    }

    /**
     * Returns null when either input is empty or the result is not JSON. Example:
     * {"status":"successfulPurchase","k":"v"} becomes an object with k, purchaseState 1, and
     * productId, marketPurchaseToken and developerPayload taken from the bundle; any other status
     * gives purchaseState 0.
     */
    public static String createPurchaseResultJson(Bundle productData, String purchaseResult) {
        if (productData == null || productData.isEmpty()) {
            MRGSLog.d("BillingHelper#createPurchaseResultJson: productData is empty");
            return null;
        }
        if (purchaseResult == null || purchaseResult.length() == 0) {
            MRGSLog.d("BillingHelper#createPurchaseResultJson: purchaseResult is empty");
            return null;
        }
        try {
            JSONObject result = new JSONObject(purchaseResult);
            final boolean stateSuccess = SUCCESSFUL_PURCHASE.equals(result.optString(STATUS_KEY));
            // A bundle field that is absent yields a null value, and org.json's put with a null
            // value removes the key, so missing fields are simply left out of the JSON.
            result.put("purchaseState", stateSuccess ? 1 : 0);
            result.put("productId", productData.getString("product_id"));
            result.put("marketPurchaseToken", productData.getString("market_purchase_token"));
            result.put("developerPayload", productData.getString("developer_payload"));
            // status is removed only after purchaseState has been derived from it, so the output
            // carries the numeric state and no status key.
            result.remove(STATUS_KEY);
            return result.toString();
        } catch (JSONException er) {
            MRGSLog.d("BillingHelper#createPurchaseResultJson: Received an invalid purchase data: " + purchaseResult);
            return null;
        }
    }

    /**
     * Builds the same three product fields as createPurchaseResultJson without a purchase result;
     * the bundle must be non-null, and an empty one returns null.
     */
    public static String createDataFromBundle(@NonNull Bundle bundle) {
        if(bundle.isEmpty()) {
            MRGSLog.d("BillingHelper#createPurchaseResultJsonFromBundle failed: productData is empty.");
            return null;
        }
        try {
            final JSONObject resultObject = new JSONObject();
            resultObject.put("productId", bundle.getString("product_id"));
            resultObject.put("marketPurchaseToken", bundle.getString("market_purchase_token"));
            resultObject.put("developerPayload", bundle.getString("developer_payload"));
            return resultObject.toString();
        } catch (JSONException exception) {
            MRGSLog.d("BillingHelper#createDataFromBundle: Received exception: " + exception.getMessage());
            return null;
        }
    }

    @NonNull
    public static String getRedirectScheme() {
        final String browserScheme = BrowserHelper.getBrowserScheme();
        return browserScheme + "://" + BILLING_TAG;
    }
}
