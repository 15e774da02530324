/*
 * Receives purchase validation results as an upload callback and decides whether and how to report
 * each one to AppsFlyer through AnalyticsImpl. uploadFinished parses the process JSON and drops
 * results that lack an action, carry an error text, have sendToAf set to false, or count as
 * already sent. It then sends subscriptions as trial or subscription events and all other
 * purchases to purchase tracking. Purchase tracking tries Google, Samsung, Huawei and Amazon data
 * in that order and stops at the first that accepts. If none does, it builds a generic purchase
 * from the POST params. Each route reaches the analytics singleton by casting
 * MRGSAnalytics.getInstance() to AnalyticsImpl.
 */
package games.my.mrgs.analytics.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.internal.events.SubscriptionEvent;
import games.my.mrgs.analytics.internal.events.TrialEvent;
import games.my.mrgs.internal.MRGSTransferManager.UploadCallback;
import games.my.mrgs.internal.ValueUtils;
import games.my.mrgs.utils.MRGSJson;

import storage.StringUtils;

@Deprecated
final class BillingCheckHandler implements UploadCallback {

    /**
     * All three Google strings must be non-empty. The first empty one is logged and the check
     * fails.
     */
    private boolean checkGooglePurchaseParams(String skuDetails, String purchaseData, String dataSignature) {
        if (StringUtils.isEmpty(skuDetails)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: skuDetails is empty");
            return false;
        }
        if (StringUtils.isEmpty(purchaseData)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: purchaseData is empty");
            return false;
        }
        if (StringUtils.isEmpty(dataSignature)) {
            MRGSLog.vp("MRGSAnalyticsModule:checkPurchaseParams error: dataSignature is empty");
            return false;
        }
        return true;
    }

    /**
     * Accepts a String or a Double. Any other type, including the Integer 0 that
     * tryToAddDiscountPrice uses as its default, gives 0. "1.49" gives 1.49.
     */
    private double getDiscountPriceFromParams(MRGSMap params) {
        Object discountPriceObject = params.get("discount_price");
        if (discountPriceObject instanceof String) {
            return Double.parseDouble((String) discountPriceObject);
        }
        if (discountPriceObject instanceof Double) {
            return (Double) discountPriceObject;
        }
        return 0;
    }

    private boolean isAllowSendSubscriptionToAf(MRGSMap purchaseResult) {
        // When "sendToAf" is absent, the purchase may be sent.
        boolean sendToAf = (boolean) ValueUtils.getValueOr(purchaseResult, "sendToAf", true);
        return sendToAf;
    }

    private boolean isAlreadySent(@NonNull MRGSMap purchaseResult) {
        // A missing status defaults to -1, and any negative status counts as already sent. For
        // status 0 or above, the isFirstClientValidation flag decides when present, and otherwise
        // only status 0 counts as new. For example, status 0 without the flag is reported, and
        // status 2 with the flag true is reported.
        int status = purchaseResult.get("status", -1);
        MRGSLog.vp("MRGSAnalytics status: " + status);
        if (status >= 0) {
            if (purchaseResult.containsKey("isFirstClientValidation")) {
                boolean isFirstClientValidation = purchaseResult.get("isFirstClientValidation",  false);
                MRGSLog.vp("MRGSAnalytics isFirstClientValidation: " + isFirstClientValidation);
                return !isFirstClientValidation;
            } else {
                return status != 0;
            }
        }
        return true;
    }

    private boolean isPurchaseSubscription(MRGSMap userInfo) {
        // A purchase counts as a subscription only when POST.productType equals "subs".
        MRGSMap post = (MRGSMap) ValueUtils.getValueOr(userInfo, "POST", null);
        if (post == null) {
            MRGSLog.vp("MRGSAnalyticsModule isPurchaseSubscription, failed: post params is null");
            return false;
        }
        String productType = (String) ValueUtils.getValueOr(post, "productType", null);
        return AppsFlyerUtils.isSubscriptions(productType);
    }

    private boolean trackAmazonPurchase(@NonNull MRGSMap purchaseResult, @NonNull MRGSMap post) {
        String billing = (String) post.get("billing");
        // Only billing equal to "amazon" is handled here. Any other value, or none, passes to the
        // generic fallback.
        if (billing == null || !billing.equals("amazon")) {
            return false;
        }
        MRGSMap productParams = (MRGSMap) post.get("product");
        if (productParams == null) {
            return false;
        }
        // The POST product map is changed in place: the payment amount becomes its price and the
        // POST transactionId becomes its transaction id.
        productParams.put("price_amount", purchaseResult.get("paymentAmount"));
        productParams.put("transaction_id", post.get("transactionId"));
        ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackAmazonPurchase(productParams);
        return true;
    }

    private boolean trackGooglePurchase(@NonNull MRGSMap product, boolean isTestPurchase) {
        String skuDetails = (String) product.get("GOOGLE_ITEM");
        String purchaseData = (String) product.get("GOOGLE_DATA");
        String dataSignature = (String) product.get("GOOGLE_SIGNATURE");
        int quantity =  product.get("quantity", 1);
        // The discount is read from the sending params, where tryToAddDiscountPrice may have
        // stored it.
        double discountPrice = getDiscountPriceFromParams(product);
        if (checkGooglePurchaseParams(skuDetails, purchaseData, dataSignature)) {
            ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackPurchase(skuDetails, purchaseData, quantity, discountPrice, isTestPurchase);
            return true;
        }
        return false;
    }

    private boolean trackHuaweiPurchase(@NonNull MRGSMap userInfo, boolean isTestPurchase) {
        MRGSMap productParams = (MRGSMap) userInfo.get("HUAWEI_ITEM");
        if (productParams == null) {
            return false;
        }
        // The discount from the outer sending params is written into the item map before that map
        // is handed over.
        productParams.put("discount_price", getDiscountPriceFromParams(userInfo));
        ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackHuaweiPurchase(productParams, isTestPurchase);
        return true;
    }

    private boolean trackSamsungPurchase(@NonNull MRGSMap userInfo, boolean isTestPurchase) {
        MRGSMap productParams = (MRGSMap) userInfo.get("SAMSUNG_ITEM");
        if (productParams == null) {
            return false;
        }
        productParams.put("discount_price", getDiscountPriceFromParams(userInfo));
        ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackSamsungPurchase(productParams, isTestPurchase);
        return true;
    }

    private void trackSubscription(@NonNull MRGSMap purchaseResult, @NonNull MRGSMap userInfo) {
        MRGSMap postParams = (MRGSMap) ValueUtils.getValueOr(userInfo, "POST", null);
        if (postParams == null) {
            MRGSLog.vp("MRGSAnalyticsModule trackSubscription, failed: post params is null");
            return;
        }
        try {
            // A purchase counts as successful only when status is 0, and it counts as a test only
            // when isTestPurchase is the int 1.
            boolean isPurchaseSuccess = purchaseResult.get("status", -1) == 0;
            boolean isInIntroOfferPeriod = (boolean) ValueUtils.getValueOr(purchaseResult, "isInIntroOfferPeriod", false);
            boolean isTestPurchase = (int) ValueUtils.getValueOr(purchaseResult, "isTestPurchase", 0) == 1;
            SubscriptionEvent subscriptionEvent =
                    SubscriptionEvent.newEvent(postParams, isPurchaseSuccess, isInIntroOfferPeriod, isTestPurchase);
            ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackSubscription(subscriptionEvent);
        } catch (Throwable e) {
            // Any failure while building or sending the event is logged verbosely and swallowed.
            MRGSLog.vp("MRGSAnalyticsModule trackSubscription, failed: " + e);
        }
    }

    private void trackTrial(@NonNull MRGSMap userInfo) {
        MRGSMap postParams = (MRGSMap) ValueUtils.getValueOr(userInfo, "POST", null);
        if (postParams == null) {
            MRGSLog.vp("MRGSAnalyticsModule trackTrial, failed: post params is null");
            return;
        }
        try {
            TrialEvent trialEvent = TrialEvent.newEvent(postParams);
            ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackTrial(trialEvent);
        } catch (Throwable e) {
            MRGSLog.vp("MRGSAnalyticsModule trackTrial, failed: " + e);
        }
    }

    private void tryToAddDiscountPrice(MRGSMap product, MRGSMap postParams) {
        // A missing POST product gives an empty map, so nothing is added. offerPrice.price is
        // copied as discount_price, with 0 when absent.
        MRGSMap productFromPostParams = (MRGSMap) ValueUtils.getValueOr(postParams, "product", new MRGSMap());
        if (!productFromPostParams.isEmpty() && productFromPostParams.containsKey("offerPrice")) {
            MRGSMap offerPrice = (MRGSMap) ValueUtils.getValueOr(productFromPostParams, "offerPrice", null);
            if (offerPrice != null) {
                product.put("discount_price", ValueUtils.getValueOr(offerPrice, "price", 0));
            }
        }
    }

    @Override
    public void uploadFinished(String process, MRGSMap userInfo) {
        if (userInfo == null) {
            return;
        }
        MRGSMap purchaseResult = MRGSJson.mapWithString(process);
        // A result that carries errorText is dropped even when it also has an action.
        if (purchaseResult == null || purchaseResult.valueForKey("action") == null || purchaseResult.valueForKey("errorText") != null) {
            return;
        }
        if (!isAllowSendSubscriptionToAf(purchaseResult)) {
            MRGSLog.d("MRGSAnalytics Purchase won't be reported to AppsFlyer from client. It's reported via S2S.");
            return;
        }
        if (isAlreadySent(purchaseResult)) {
            MRGSLog.vp("MRGSAnalytics trackPurchase was sent before: " + purchaseResult);
            return;
        }
        MRGSLog.vp("MRGSAnalytics trackPurchase: " + purchaseResult);
        if (isPurchaseSubscription(userInfo)) {
            // The isTrialPeriod flag, false by default, chooses between a trial event and a
            // subscription event.
            boolean isTrialPeriod = (boolean) ValueUtils.getValueOr(purchaseResult, "isTrialPeriod", false);
            if (isTrialPeriod) {
                trackTrial(userInfo);
            } else {
                trackSubscription(purchaseResult, userInfo);
            }
        } else {
            trackPurchase(purchaseResult, userInfo);
        }
    }

    private void trackPurchase(@NonNull MRGSMap purchaseResult, @NonNull MRGSMap userInfo) {
        MRGSMap product = (MRGSMap) userInfo.get("SENDING_PARAMS");
        MRGSMap postParams = (MRGSMap) ValueUtils.getValueOr(userInfo, "POST", null);
        if (product == null) {
            MRGSLog.vp("MRGSAnalytics trackPurchase, failed: sending params is null");
            return;
        }
        // add discount params
        boolean isInIntroOfferPeriod = (boolean) ValueUtils.getValueOr(purchaseResult, "isInIntroOfferPeriod", false);
        // A discount is added only for purchases in an intro offer period whose POST params are
        // present.
        if (postParams != null && isInIntroOfferPeriod) {
            tryToAddDiscountPrice(product, postParams);
        }
        boolean isTestPurchase = (int) ValueUtils.getValueOr(purchaseResult, "isTestPurchase", 0) == 1;
        // The order matters: the first store handler that accepts the data sends it, and the rest
        // are skipped.
        if (trackGooglePurchase(product, isTestPurchase)) {
            return;
        }
        if (trackSamsungPurchase(product, isTestPurchase)) {
            return;
        }
        if (trackHuaweiPurchase(product, isTestPurchase)) {
            return;
        }
        if (trackAmazonPurchase(purchaseResult, postParams)) {
            return;
        }
        try {
            // In the fallback, the product id comes from POST transactionIdentifier and the
            // transaction id comes from POST transactionId.
            String sku = (String) postParams.get("transactionIdentifier");
            String transactionId = (String) postParams.get("transactionId");
            int quantity = (int) postParams.get("quantity", 1);

            String priceMicros = product.containsKey("price_micros") ? (String) product.get("price_micros") : null;
            String currency = product.containsKey("currency") ? (String) product.get("currency") : null;
            Double revenue = AppsFlyerUtils.priceMicrosToRevenue(priceMicros);
            String curCode;
            // If price_micros "4990000" and currency "EUR" are present, 4.99 EUR is sent. If
            // price_micros is missing or bad, or the currency is empty, paymentAmount is sent as
            // USD.
            if (revenue == null || StringUtils.isEmpty(currency)) {
                revenue = ((Number) purchaseResult.get("paymentAmount", 0)).doubleValue();
                curCode = "USD";
            } else {
                curCode = currency;
            }
            // A test purchase keeps its currency but is sent with zero revenue.
            if (isTestPurchase) {
                revenue = 0D;
            }
            ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackPurchase(sku, transactionId, curCode, quantity, revenue);
        } catch (Exception t) {
            MRGSLog.error("MRGSAnalytics trackPurchase, failed: cause: ", t);
        }
    }

    @Override
    public void uploadFailed(MRGSMap userInfo, String transferResult, MRGSMap additionalInfo) {

    }
}
