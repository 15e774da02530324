/*
 * Captures a subscription purchase as an immutable AppsFlyer event and flattens it into a
 * parameter map. Instances come from one of two factories. A deprecated one reads a raw
 * post-params MRGSMap; the other takes a billing name, transaction id and PaymentCheck.Product.
 * Both fill the same six fields, with revenue forced to zero for payment events, and toMap writes
 * those fields under AppsFlyer-style keys.
 */
package games.my.mrgs.analytics.internal.events;

import app.device.Preconditions;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.analytics.internal.PaymentCheck;
import games.my.mrgs.internal.ValueUtils;

import java.util.Map;
import java.util.TreeMap;

public class SubscriptionEvent extends AppsFlyerEvent {
    private final String method;
    private final String subscriptionId;
    private final String transactionId;
    private final boolean isNewSubscription;
    private final String currencyCode;
    private final float revenue;

    /**
     * Reads nested fields with empty-string fallbacks, so a missing product map yields an empty
     * subscription id and currency instead of an error.
     */
    private SubscriptionEvent(@NonNull MRGSMap postParams,
                              boolean isNewSubscription,
                              boolean isIntroductoryPrice,
                              boolean isPaymentEvent) {

        method = (String) ValueUtils.getValueOr(postParams, "billing", "");
        transactionId = (String) ValueUtils.getValueOr(postParams, "transactionId", "");
        MRGSMap product = (MRGSMap) ValueUtils.getValueOr(postParams, "product", new MRGSMap());
        subscriptionId = (String) ValueUtils.getValueOr(product, "productIdentifier", "");
        currencyCode = (String) ValueUtils.getValueOr(product, "localeIdentifier", "");
        this.isNewSubscription = isNewSubscription;
        // Payment events carry no revenue, so the price is never read for them.
        if (isPaymentEvent) {
            revenue = 0f;
        } else {
            // introductory pricing takes the price from the offer
            Object valueObj = isIntroductoryPrice
                    ? ValueUtils.getValueOr((MRGSMap) ValueUtils.getValueOr(product, "offerPrice", new MRGSMap()), "price", null)
                    : ValueUtils.getValueOr(product, "price", null);

            // The price comes from product.offerPrice.price for introductory pricing and from
            // product.price otherwise. It may be an Integer, Float, Double or String, and each is
            // converted to float: Integer 5 becomes 5.0 and "4.99" becomes 4.99. Null or any other
            // type gives 0. A non-numeric string makes Float.parseFloat throw
            // NumberFormatException.
            if (valueObj instanceof Integer) {
                revenue = ((Integer) valueObj).floatValue();
            } else if (valueObj instanceof Float) {
                revenue = (float) valueObj;
            } else if (valueObj instanceof Double) {
                revenue = ((Double) valueObj).floatValue();
            } else if (valueObj instanceof String) {
                revenue = Float.parseFloat((String) valueObj);
            } else {
                revenue = 0f;
            }
        }
    }

    @Deprecated
    @NonNull
    public static SubscriptionEvent newEvent(MRGSMap postParams,
                                             boolean isNewSubscription,
                                             boolean isIntroductoryPrice,
                                             boolean isPaymentEvent) throws IllegalArgumentException {
        // Rejects null or empty params with IllegalArgumentException before any field is read.
        if (postParams == null || postParams.isEmpty()) {
            throw new IllegalArgumentException("post params cannot be null or empty");
        }
        return new SubscriptionEvent(postParams, isNewSubscription, isIntroductoryPrice, isPaymentEvent);
    }

    @NonNull
    public Map<String, Object> toMap() {
        // A TreeMap keeps the keys sorted, so the output order is stable whatever the insertion
        // order.
        Map<String, Object> params = new TreeMap<>();
        params.put("subscription_method", method);
        params.put("af_subscription_id", subscriptionId);
        params.put("new_subscription", isNewSubscription);
        params.put("af_currency", currencyCode);
        params.put("af_revenue", revenue);
        params.put("af_order_id", transactionId);
        return params;
    }

    @NonNull
    public static SubscriptionEvent newEvent(@NonNull String billingName,
                                             @NonNull String transactionId,
                                             @NonNull PaymentCheck.Product product,
                                             boolean isNewSubscription,
                                             boolean isPaymentEvent) throws IllegalArgumentException {
        // Validates the inputs before construction; product supplies the id, currency and price.
        Preconditions.requireNotEmpty(billingName, "billingName cannot be null or empty.");
        Preconditions.requireNotEmpty(transactionId, "transactionId cannot be null or empty.");
        Preconditions.requireNonNull(product, "product cannot be null.");
        return new SubscriptionEvent(
                billingName,
                transactionId,
                product,
                isNewSubscription,
                isPaymentEvent
        );
    }

    private SubscriptionEvent(@NonNull String billingName,
                              @NonNull String transactionId,
                              @NonNull PaymentCheck.Product product,
                              boolean isNewSubscription,
                              boolean isPaymentEvent) {
        this.method = billingName;
        this.transactionId = transactionId;
        this.isNewSubscription = isNewSubscription;
        this.subscriptionId = product.getProductId();
        this.currencyCode = product.getCurrency();
        // Product price is cast to float, but payment events still record zero revenue.
        this.revenue = isPaymentEvent ? 0f : (float) product.getPrice();
    }

    @NonNull
    @Override
    public String toString() {
        return "SubscriptionEvent{" +
                "method='" + method + '\'' +
                ", subscriptionId='" + subscriptionId + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", currencyCode='" + currencyCode + '\'' +
                ", revenue=" + revenue +
                ", isNewSubscription=" + isNewSubscription +
                '}';
    }
}
