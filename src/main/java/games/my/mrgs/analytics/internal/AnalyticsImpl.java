/*
 * Serves as the analytics entry point by forwarding everything to one AppsFlyerImpl: init
 * configures it, start starts it with an activity, and the track methods reduce store-specific
 * purchase data to product id, transaction id, currency, quantity and revenue for sendPurchase.
 * Google, Samsung and Huawei prices arrive in micros and are multiplied by 0.000001. A test
 * purchase is reported with zero revenue, and otherwise a nonzero offer price replaces the list
 * price. Input that lacks a required key is dropped without a log. Subscription, trial and custom
 * events go to sendEvent, and the total-session count runs on an executor.
 */
package games.my.mrgs.analytics.internal;

import app.brarotor.IntegrationChecker;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.analytics.internal.events.SubscriptionEvent;
import games.my.mrgs.analytics.internal.events.TrialEvent;
import games.my.mrgs.utils.MRGSJson;

import java.util.Map;

import storage.ExecutorUtils;
import storage.StringUtils;

public final class AnalyticsImpl extends MRGSAnalytics {

    /**
     * The tag uses the public MRGSAnalytics class name, so logs and integration problems carry
     * that name.
     */
    private static final String TAG = MRGSAnalytics.class.getSimpleName();
    private final AppsFlyerImpl appsFlyer = new AppsFlyerImpl();

    @NonNull
    private String getGoogleOrderId(String purchase) {
        try {
            MRGSMap map = MRGSJson.mapWithString(purchase);
            if (map != null) {
                return map.get("orderId", "");
            }
        } catch (Exception e) {
            // ignore
        }
        return "";
    }

    @NonNull
    private String getTransactionId(@NonNull MRGSMap billingData) {
        String transactionId = "";
        try {
            transactionId = billingData.get("transaction_id", "");
        } catch (Exception ignore) {
            // ignore
        }
        return transactionId;
    }

    @NonNull
    @Override
    public MRGSAppsFlyer getAppsFlyer() {
        return appsFlyer;
    }

    boolean init(@NonNull Context context,
                 @NonNull MRGServiceParams globalParams,
                 MRGSAppsFlyerParams params) {
        // A null params object is recorded as an SDK problem, and init returns false without
        // touching appsFlyer.
        if (params == null) {
            IntegrationChecker.getInstance().addSdkProblem(TAG, "AppsFlyerParams is null");
            MRGSLog.error(TAG + " initialisation failed, cause: AppsFlyerParams is null");
            return false;
        }
        // OAID collection is turned on only for the Huawei platform, and it is set before
        // appsFlyer.init runs.
        final boolean isHuawei = globalParams.getPlatform() == MRGSPlatform.HUAWEI;
        appsFlyer.setCollectOaid(isHuawei);
        try {
            appsFlyer.init(context, params, globalParams.isUserAnonymizationEnabled());
            return true;
        } catch (RuntimeException ex) {
            IntegrationChecker.getInstance().addSdkProblem(TAG, "init error: " + ex);
            MRGSLog.error(TAG + " init error", ex);
            return false;
        }
    }

    void start(@NonNull Activity activity) {
        appsFlyer.start(activity);
    }

    void trackAmazonPurchase(@NonNull MRGSMap productParams) {
        Object sku = productParams.get("productIdentifier");
        Object price = productParams.get("price_amount");
        Object priceCurrencyCode = productParams.get("price_currency_code");
        Object type = productParams.get("type");
        // The quantity is 1 when the key is absent.
        int quantity = productParams.get("quantity", 1);
        // The currency code is optional here. A null or empty code falls back to "USD". The price
        // is an amount, not micros: "0.99" gives 0.99.
        if (sku != null && price != null && type != null) {
            final String product = sku.toString();
            final String transaction = getTransactionId(productParams);
            final double revenue = Double.parseDouble(price.toString());
            String curCode = priceCurrencyCode == null ? null : priceCurrencyCode.toString();
            if (!StringUtils.isNotEmpty(curCode)) {
                curCode = "USD";
            }
            appsFlyer.sendPurchase(product, transaction, curCode, quantity, revenue);
        }
    }

    void trackSamsungPurchase(@NonNull MRGSMap productParams, boolean isTestPurchase) {
        Object sku = productParams.get("productId");
        Object price = productParams.get("price_amount_micros");
        Object priceCurrencyCode = productParams.get("price_currency_code");
        Object type = productParams.get("type");
        Object offerPrice = productParams.get("discount_price");
        int quantity = productParams.get("quantity", 1);
        if (sku != null && price != null && priceCurrencyCode != null && type != null) {
            final String product = sku.toString();
            final String transaction = getTransactionId(productParams);
            // The revenue is in micros: 990000 becomes 0.99 after scaling.
            double revenue = Double.valueOf(price.toString());
            double offerPriceDouble = Double.valueOf(offerPrice.toString());
            revenue *= 0.000001;
            String curCode = priceCurrencyCode.toString();
            // The test flag takes precedence over the discount. The offer price is used as it is,
            // without scaling, so it must already be in currency units.
            if (isTestPurchase) {
                revenue = 0;
            } else if (offerPriceDouble != 0) {
                revenue = offerPriceDouble;
            }
            appsFlyer.sendPurchase(product, transaction, curCode, quantity, revenue);
        }
    }

    void trackHuaweiPurchase(@NonNull MRGSMap productParams, boolean isTestPurchase) {
        Object sku = productParams.get("productId");
        Object price = productParams.get("price_amount_micros");
        Object priceCurrencyCode = productParams.get("price_currency_code");
        Object type = productParams.get("type");
        Object offerPrice = productParams.get("discount_price");
        int quantity = productParams.get("quantity", 1);
        if (sku != null && price != null && priceCurrencyCode != null && type != null) {
            final String product = sku.toString();
            final String transaction = getTransactionId(productParams);
            // Huawei data uses the same keys and revenue rules as the Samsung path.
            double revenue = Double.valueOf(price.toString());
            double offerPriceDouble = Double.valueOf(offerPrice.toString());
            revenue *= 0.000001;
            String curCode = priceCurrencyCode.toString();
            if (isTestPurchase) {
                revenue = 0;
            } else if (offerPriceDouble != 0) {
                revenue = offerPriceDouble;
            }
            appsFlyer.sendPurchase(product, transaction, curCode, quantity, revenue);
        }
    }

    void trackPurchase(String sku,
                       String purchase,
                       int quantity,
                       double offerPrice,
                       boolean isTestPurchase) {
        // sku holds the product details as a JSON string. If it can't be parsed into a map,
        // nothing is sent.
        MRGSMap productObject = MRGSJson.mapWithString(sku);
        if (productObject != null) {
            Object product = productObject.get("productId");
            Object price = productObject.get("price_amount_micros");
            Object priceCurrencyCode = productObject.get("price_currency_code");
            Object type = productObject.get("type");
            if (product != null && price != null && priceCurrencyCode != null && type != null) {
                final String productString = product.toString();
                // The transaction id is the Google orderId taken from the purchase JSON, or an
                // empty string if that can't be read.
                final String transaction = getGoogleOrderId(purchase);
                double revenue = Double.valueOf(price.toString());
                revenue *= 0.000001;
                String curCode = priceCurrencyCode.toString();
                if (isTestPurchase) {
                    revenue = 0;
                } else if (offerPrice != 0) {
                    revenue = offerPrice;
                }
                appsFlyer.sendPurchase(productString, transaction, curCode, quantity, revenue);
            }
        }
    }

    void trackPurchase(String sku, String transaction, String curCode, int quantity, double revenue) {
        // Only null values are rejected. Empty strings are still forwarded.
        if (sku == null || transaction == null || curCode == null) {
            return;
        }
        appsFlyer.sendPurchase(sku, transaction, curCode, quantity, revenue);
    }

    void trackSubscription(@NonNull SubscriptionEvent subscriptionEvent) {
        appsFlyer.sendEvent("af_subscribe", subscriptionEvent.toMap());
    }

    void trackTrial(@NonNull TrialEvent trialEvent) {
        appsFlyer.sendEvent("af_start_trial", trialEvent.toMap());
    }

    void trackTotalSession() {
        // The session count runs through ExecutorUtils instead of on the caller's thread.
        ExecutorUtils.execute(appsFlyer::trackTotalSession);
    }

    @Override
    public void sendEvent(@NonNull String eventName, Map<String, Object> data) {
        appsFlyer.sendEvent(eventName, data);
    }

}
