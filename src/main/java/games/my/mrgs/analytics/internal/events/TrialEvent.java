/*
 * Captures a subscription trial as an immutable AppsFlyer event with revenue fixed at zero. It is
 * built either from a raw post-params MRGSMap through a deprecated factory, or from a billing
 * name, transaction id and PaymentCheck.Product. toMap then flattens the fields into a sorted
 * parameter map.
 */
package games.my.mrgs.analytics.internal.events;

import app.device.Preconditions;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.analytics.internal.PaymentCheck;
import games.my.mrgs.internal.ValueUtils;

import java.util.Map;
import java.util.TreeMap;

public class TrialEvent extends AppsFlyerEvent {
    private final String method;
    private final String subscriptionId;
    private final String transactionId;
    private final String currencyCode;
    private final float revenue;

    @Deprecated
    private TrialEvent(@NonNull MRGSMap postParams) {
        revenue = 0f;
        method = (String) ValueUtils.getValueOr(postParams, "billing", "");
        transactionId = (String) ValueUtils.getValueOr(postParams, "transactionId", "");
        MRGSMap product = (MRGSMap) ValueUtils.getValueOr(postParams, "product", new MRGSMap());
        subscriptionId = (String) ValueUtils.getValueOr(product, "productIdentifier", "");
        currencyCode = (String) ValueUtils.getValueOr(product, "localeIdentifier", "");
    }

    @Deprecated
    @NonNull
    public static TrialEvent newEvent(MRGSMap postParams) throws IllegalArgumentException {
        // Null or empty params are rejected with IllegalArgumentException.
        if (postParams == null || postParams.isEmpty()) {
            throw new IllegalArgumentException("post params cannot be null or empty");
        }
        return new TrialEvent(postParams);
    }

    @NonNull
    public Map<String, Object> toMap() {
        // The transaction id is written twice, as trial_method_identifier and af_order_id;
        // af_revenue is always 0.0 for trials.
        Map<String, Object> params = new TreeMap<>();
        params.put("trial_method", method);
        params.put("trial_method_identifier", transactionId);
        params.put("af_subscription_id", subscriptionId);
        params.put("af_currency", currencyCode);
        params.put("af_revenue", revenue);
        params.put("af_order_id", transactionId);
        return params;
    }

    @NonNull
    public static TrialEvent newEvent(@NonNull String billingName,
                                      @NonNull String transactionId,
                                      @NonNull PaymentCheck.Product product) {
        // Inputs are validated before construction. Only the product's id and currency are used;
        // its price is ignored.
        Preconditions.requireNotEmpty(billingName, "billingName cannot be null or empty.");
        Preconditions.requireNotEmpty(transactionId, "transactionId cannot be null or empty.");
        Preconditions.requireNonNull(product, "product cannot be null.");
        return new TrialEvent(
                billingName,
                transactionId,
                product
        );
    }

    private TrialEvent(@NonNull String billingName,
                       @NonNull String transactionId,
                       @NonNull PaymentCheck.Product product) {
        this.revenue = 0f;
        this.method = billingName;
        this.transactionId = transactionId;
        this.subscriptionId = product.getProductId();
        this.currencyCode = product.getCurrency();
    }

    @NonNull
    @Override
    public String toString() {
        return "TrialEvent{" +
                "method='" + method + '\'' +
                ", subscriptionId='" + subscriptionId + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", currencyCode='" + currencyCode + '\'' +
                ", revenue=" + revenue +
                '}';
    }
}
