package games.my.mrgs.billing.internal.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.BankPurchaseResult;
import games.my.mrgs.billing.BankTransaction;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.billing.internal.Transaction;
import games.my.mrgs.billing.internal.ValidationResultV2;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.Request;

import org.json.JSONException;
import org.json.JSONObject;

import server.AppInfo;

/**
 * Builds the game-facing purchase results from a store transaction and the server's validation,
 * and the promo-code check's request and answer.
 */
public final class BillingUtils {
    private BillingUtils() {
    }

    @NonNull
    public static Request createPromoCodeRequest(@NonNull String promoCode) {
        String appId = AppInfo.getInstance().getAppId();
        String url = ((MRGServiceImpl) MRGService.getInstance()).getHostConfig().getPromocodeCheckUrl(appId);
        String body = "{\"promocode\":" + JSONObject.quote(promoCode) + "}";
        return new Request.Builder()
                .url(url)
                .post(Request.RequestBody.create(MediaType.APPLICATION_JSON, body))
                .build();
    }

    /**
     * The server answers {"valid": true|false}; anything else throws.
     */
    public static boolean isPromoCodeValid(String body) throws JSONException {
        return new JSONObject(body).getBoolean("valid");
    }

    @NonNull
    public static MRGSError invalidPromoCode(@NonNull HttpResponse response) {
        return MRGSBillingError.MRGSBillingError(response.getCode(), "Promo code check failed: " + response.getMessage());
    }

    public static void mergeTransactionData(@NonNull BankTransaction transaction, @NonNull ValidationResultV2 result) {
        transaction.setUsd(result.getUsd());
        transaction.setSandbox(result.isSandbox());
        transaction.setExpiryTime(result.getExpiryTime());
    }

    @NonNull
    public static MRGSBillingEntities.MRGSBankPurchaseResult toPurchaseResult(@NonNull MRGSBillingProduct product,
                                                                              @Nullable Transaction transaction,
                                                                              @Nullable ValidationResultV2 result) {
        return toPurchaseResult(product, transaction, result, null);
    }

    @NonNull
    public static MRGSBillingEntities.MRGSBankPurchaseResult toPurchaseResult(@NonNull MRGSBillingProduct product,
                                                                              @Nullable Transaction transaction,
                                                                              @Nullable ValidationResultV2 result,
                                                                              @Nullable MRGSError error) {
        BankTransaction bankTransaction = null;
        String payload = null;
        if (transaction != null) {
            bankTransaction = new BankTransaction();
            bankTransaction.setTransactionId(transaction.getTransactionId());
            bankTransaction.setRawPurchaseResult(transaction.getOriginalJson());
            bankTransaction.setSignature(transaction.getSignature());
            bankTransaction.setQuantity(transaction.getQuantity());
            bankTransaction.setOriginalPurchaseTime(transaction.getPurchaseTime());
            payload = transaction.getDeveloperPayload();
            if (result != null) {
                mergeTransactionData(bankTransaction, result);
            }
        }
        return new BankPurchaseResult(product, bankTransaction, error, payload);
    }
}
