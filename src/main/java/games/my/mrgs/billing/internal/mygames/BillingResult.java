/*
 * Immutable pair of an integer response code and a message, created only through its builder. The
 * builder starts at code 0 and an empty message, so a result built with no setters reports 0 and
 * "".
 */
package games.my.mrgs.billing.internal.mygames;

import androidx.annotation.NonNull;

public final class BillingResult {

    @NonNull
    public static BillingResultBuilder builder() {
        return new BillingResultBuilder();
    }
    public int getResponseCode() {
        return responseCode;
    }

    @NonNull
    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * Both fields are final and copied at build time, so changing the builder afterwards does not
     * affect results already built.
     */
    private final int responseCode;
    private final String responseMessage;

    private BillingResult(@NonNull games.my.mrgs.billing.internal.mygames.BillingResult.BillingResultBuilder builder) {
        this.responseCode = builder.responseCode;
        this.responseMessage = builder.responseMessage;
    }

    public static class BillingResultBuilder {
        private int responseCode;
        /**
         * Defaults to an empty string so getResponseMessage stays non-null when setResponseMessage
         * is never called.
         */
        private String responseMessage = "";

        private BillingResultBuilder() {}

        @NonNull
        public games.my.mrgs.billing.internal.mygames.BillingResult.BillingResultBuilder setResponseCode(int code) {
            responseCode = code;
            return this;
        }

        @NonNull
        public games.my.mrgs.billing.internal.mygames.BillingResult.BillingResultBuilder setResponseMessage(@NonNull String message) {
            responseMessage = message;
            return this;
        }

        @NonNull
        public games.my.mrgs.billing.internal.mygames.BillingResult build() {
            return new games.my.mrgs.billing.internal.mygames.BillingResult(this);
        }
    }

}
