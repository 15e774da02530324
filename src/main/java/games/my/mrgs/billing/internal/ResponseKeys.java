/*
 * Holds private key names for fields of a response JSONObject, covering the query, error text,
 * product list and per-purchase fields such as transaction, payment amount, test, trial, intro
 * offer, payload and expiry.
 */
package games.my.mrgs.billing.internal;

import org.jetbrains.annotations.NotNull;

public final class ResponseKeys {
    /**
     * Response JSONObject keys
     */
    @NotNull
    private static final String QUERY_KEY = "sq";
    @NotNull
    private static final String RESPONSE_KEY = "response";
    @NotNull
    private static final String ERROR_KEY = "error";
    @NotNull
    private static final String ERROR_TEXT_KEY = "errorText";
    @NotNull
    private static final String PRODUCTS_KEY = "products";
    /**
     * Spelled productId with a lowercase d, unlike the catalog key productID, so the two are not
     * interchangeable.
     */
    @NotNull
    private static final String PRODUCT_ID_KEY = "productId";
    @NotNull
    private static final String TRANSACTION_ID_KEY = "transactionId";
    @NotNull
    private static final String PAYMENT_AMOUNT_KEY = "paymentAmount";
    @NotNull
    private static final String IS_TEST_PURCHASE_KEY = "isTestPurchase";
    @NotNull
    private static final String IS_TRIAL_PERIOD_KEY = "isTrialPeriod";
    @NotNull
    private static final String IS_INTRO_OFFER_KEY = "isInIntroOfferPeriod";
    @NotNull
    private static final String DEVELOPER_PAYLOAD_KEY = "developerPayload";
    @NotNull
    private static final String EXPIRES_DATE_KEY = "expiresDate";
}
