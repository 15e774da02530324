/*
 * Builds billing errors as MRGSError instances tagged with a domain string that says which store
 * or layer produced them. Every instance comes from a static factory because the constructor is
 * private. Store-specific factories pass the caller's numeric code through unchanged, so a code's
 * meaning depends on its domain. The MRGS-domain helpers pair the numbered constants below with
 * fixed or caller-supplied messages. The capitalised factories marked deprecated build exactly the
 * same error as their lowercase counterparts.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class MRGSBillingError extends MRGSError {

    /**
     * Domain strings identify the error's source and are handed to the superclass with the code
     * and message.
     */
    public static final String GOOGLE_DOMAIN = "com.google";
    public static final String HUAWEI_DOMAIN = "com.huawei";
    public static final String SAMSUNG_DOMAIN = "com.samsung";
    public static final String CATAPULT_DOMAIN = "com.appcoins";
    public static final String ONE_STORE_DOMAIN = "com.gaa";
    public static final String AMAZON_DOMAIN = "com.amazon";
    public static final String FACEBOOK_CLOUD_DOMAIN = "com.facebook.cloud";
    public static final String MY_GAMES_DOMAIN = "my.games";

    /**
     * Codes 0 to 6 are the MRGS-level codes used with MRGS_DOMAIN by the helper factories; the
     * store factories do not restrict codes to this range.
     */
    public static final int UnknownError = 0;
    /**
     * Неизвестная ошибка, например связанная с нарушением состояния системы.
     */
    public static final int InnerError = 1;
    /**
     * Ошибка возникающая если не производилась аутентификация.
     */
    public static final int PurchasesAreUnavailableForUser = 2;
    public static final int InvalidProductIdentifier = 3;
    public static final int DiscountSignatureRequestFailed = 4;
    public static final int ValidationFailed_PurchaseIsInvalid = 5;
    public static final int ValidationIsPending_ServerUnreachable = 6;

    /**
     * Same result as huawei(code, message): a HUAWEI_DOMAIN error with the code and message
     * unchanged.
     */
    @Deprecated
    public static MRGSError HuaweiError(int code, String message) {
        return new MRGSBillingError(HUAWEI_DOMAIN, code, message);
    }

    @Deprecated
    public static MRGSError SamsungError(int code, String message) {
        return new MRGSBillingError(SAMSUNG_DOMAIN, code, message);
    }

    @Deprecated
    public static MRGSError GoogleBillingError(int code, String message) {
        return new MRGSBillingError(GOOGLE_DOMAIN, code, message);
    }

    @Deprecated
    public static MRGSError facebookError(int code, String message) {
        return new MRGSBillingError(FACEBOOK_CLOUD_DOMAIN, code, message);
    }

    @NonNull
    public static MRGSError facebook(int code, String message) {
        return new MRGSBillingError(FACEBOOK_CLOUD_DOMAIN, code, message);
    }

    @NonNull
    public static MRGSError huawei(int code, String message) {
        return new MRGSBillingError(HUAWEI_DOMAIN, code, message);
    }

    @NonNull
    public static MRGSError google(int code, String message) {
        return new MRGSBillingError(GOOGLE_DOMAIN, code, message);
    }

    @NonNull
    public static MRGSError samsung(int code, String message) {
        return new MRGSBillingError(SAMSUNG_DOMAIN, code, message);
    }

    /**
     * A static method that shares the class name, not a constructor. It uses MRGS_DOMAIN, which is
     * inherited from MRGSError since it is not declared here.
     */
    public static MRGSError MRGSBillingError(int code, String message) {
        return new MRGSBillingError(MRGS_DOMAIN, code, message);
    }

    public static MRGSError MyGamesBillingError(int code, String message) {
        return new MRGSBillingError(MY_GAMES_DOMAIN, code, message);
    }

    @NonNull
    public static MRGSError innerError(String message) {
        // InnerError is code 1 in MRGS_DOMAIN, with the caller's message kept as is.
        return MRGSBillingError(InnerError, message);
    }

    @NonNull
    public static MRGSError unknownUser() {
        return MRGSBillingError(PurchasesAreUnavailableForUser, "[MRGS] BuyItem: current user is unknown! Payment is not available! See more https://sdk-docs.example/Doc/en/payments/integration/base/#bank-user");
    }

    @NonNull
    public static MRGSError unknownProduct(String productId) {
        // The product id is embedded in the message; a null id prints as "null" through string
        // concatenation.
        return MRGSBillingError(InvalidProductIdentifier, "Couldn't find product ('" + productId + "') in cache. Did you forget to request this product before to interact with it?");
    }

    @NonNull
    public static MRGSError validationFailed(@NonNull String message) {
        return MRGSBillingError(ValidationFailed_PurchaseIsInvalid, message);
    }

    @NonNull
    public static MRGSError unreachableServer(String message) {
        // A null message is replaced with "Unknown", so the error always carries text. Any other
        // message is passed through unchanged.
        return MRGSBillingError(ValidationIsPending_ServerUnreachable, message == null ? "Unknown" : message);
    }

    @NonNull
    public static MRGSError CatappultError(int code, String message) {
        return new MRGSBillingError(CATAPULT_DOMAIN, code, message);
    }

    public static MRGSError OneStoreError(int code, String message) {
        return new MRGSBillingError(ONE_STORE_DOMAIN, code, message);
    }

    @NonNull
    public static MRGSError amazon(int code, String message) {
        return new MRGSBillingError(AMAZON_DOMAIN, code, message);
    }

    /**
     * Private, so only the factories above can create instances.
     */
    private MRGSBillingError(String domain, int code, String message) {
        super(domain, code, message);
    }

    /**
     * SOURCE retention means the annotation is discarded at compile time. It has no elements and
     * is used only as a marker for int code parameters.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorCode {}

}
