// Stand-in for ONE store's IAP SDK (IapResult; the SDK is not served). See PurchaseClient.
package com.gaa.sdk.iap;

public class IapResult {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int RESULT_ITEM_NOT_OWNED = 9;
    public static final int RESULT_NEED_UPDATE = 1010;

    private final int responseCode;
    private final String message;

    public IapResult(int responseCode, String message) {
        this.responseCode = responseCode;
        this.message = message;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return responseCode == RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IapResult(" + responseCode + ", " + message + ")";
    }
}
