/*
 * Holds the data of one purchase in read-only fields, built through the nested Builder. The
 * builder's setters can be called in any order. build checks that the product, application id and
 * user id are present and that the raw developer payload fits in 255 bytes, then copies every
 * builder field into a new instance. All other fields may stay null, and sandbox defaults to
 * false.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.billing.internal.mygames.MyGamesProduct;

public final class BillingPurchase {

    /**
     * Holds a MyGamesProduct despite its name; build rejects a null value.
     */
    @NonNull
    private final MyGamesProduct productId;
    @NonNull
    private final String applicationId;
    @NonNull
    private final String userId;
    private final String title;
    private final String description;
    private final String transactionId;
    private final String verifyUrl;
    private final String priceMicros;
    /**
     * The raw payload is the value whose byte length build limits; developerPayload below is
     * stored without any check.
     */
    private final String developerPayloadRaw;
    private final String developerPayload;
    private final String sku;
    private final String receipt;
    private final String price;
    private final String currency;
    private final String type;

    /**
     * Not final, but nothing after the constructor changes it.
     */
    private boolean sandbox;


    /**
     * Private, so instances come only from Builder.build, after validation.
     */
    private BillingPurchase(@NonNull Builder builder) {
        this.productId = builder.productId;
        this.applicationId = builder.applicationId;
        this.userId = builder.userId;
        this.developerPayloadRaw = builder.developerPayloadRaw;
        this.price = builder.price;
        this.currency = builder.currency;
        this.priceMicros = builder.priceMicros;
        this.type = builder.type;
        this.transactionId = builder.transactionId;
        this.title = builder.title;
        this.description = builder.description;
        this.verifyUrl = builder.verifyUrl;
        this.receipt = builder.receipt;
        this.sku = builder.sku;
        this.developerPayload = builder.developerPayload;
        this.sandbox = builder.sandbox;
    }

    @NonNull
    public static BillingPurchase.Builder builder() {
        return new BillingPurchase.Builder();
    }

    @NonNull
    public String getApplicationId() {
        return this.applicationId;
    }

    public String getTitle() {
        return this.title;
    }

    public String getTransactionId() {
        return this.transactionId;
    }

    public String getVerifyUrl() {
        return this.verifyUrl;
    }

    public String getPriceMicros() {
        return this.priceMicros;
    }

    public String getDeveloperPayloadRaw() {
        return this.developerPayloadRaw;
    }

    public String getCurrency() {
        return this.currency;
    }

    public String getType() {
        return this.type;
    }

    public String getDeveloperPayload() {
        return this.developerPayload;
    }

    public String getPrice() {
        return this.price;
    }

    @NonNull
    public MyGamesProduct getProductId() {
        return productId;
    }

    public String getReceipt() {
        return receipt;
    }

    public String getSku() {
        return sku;
    }

    public String getDescription() {
        return this.description;
    }

    @NonNull
    public String getUserId() {
        return this.userId;
    }

    public boolean isSandbox() {
        return sandbox;
    }

    /**
     * Mutable accumulator whose setters return the builder for chaining and do no checks of their
     * own, leaving all validation to build.
     */
    public static class Builder {
        private MyGamesProduct productId;
        private String applicationId;
        private String userId;
        private String developerPayloadRaw;
        private String price;
        private String currency;
        private String priceMicros;
        private String type;
        private String transactionId;
        private String title;
        private String description;
        private String verifyUrl;
        private String receipt;
        private String sku;
        private String developerPayload;
        private boolean sandbox;

        /**
         * Reached only through BillingPurchase.builder().
         */
        private Builder() {
        }

        @NonNull
        public Builder productId(@NonNull MyGamesProduct productId) {
            this.productId = productId;
            return this;
        }

        @NonNull
        public Builder applicationId(@NonNull String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        @NonNull
        public Builder sandbox(boolean sandbox) {
            this.sandbox = sandbox;
            return this;
        }

        @NonNull
        public BillingPurchase build() {
            // Validation order decides which exception a caller sees first: a missing product,
            // then an empty application id, then an empty user id, each as
            // IllegalArgumentException, and last an oversized raw payload as
            // IllegalStateException.
            if (this.productId == null) {
                throw new IllegalArgumentException("Product cannot be null.");
            }

            if (this.applicationId == null || this.applicationId.length() == 0) {
                throw new IllegalArgumentException("Application id cannot be null or empty");
            }

            String currentUserId = userId;
            // An empty user id is rejected just like a null one.
            if (currentUserId == null || currentUserId.length() == 0) {
                throw new IllegalArgumentException("UserId cannot be null or empty.");
            }

            if (isDeveloperPayloadSizeExceeded()) {
                throw new IllegalStateException("developerPayload length exceeded (MAX 255).");
            }

            return new BillingPurchase(this);
        }

        @NonNull
        public Builder title(String title) {
            this.title = title;
            return this;
        }

        @NonNull
        public Builder transactionId(String transactionId) {
            this.transactionId = transactionId;
            return this;
        }

        @NonNull
        public Builder verifyUrl(String verifyUrl) {
            this.verifyUrl = verifyUrl;
            return this;
        }

        @NonNull
        public Builder priceMicros(String priceMicros) {
            this.priceMicros = priceMicros;
            return this;
        }

        @NonNull
        public Builder developerPayloadRaw(String developerPayloadRaw) {
            this.developerPayloadRaw = developerPayloadRaw;
            return this;
        }

        @NonNull
        public Builder currency(String currency) {
            this.currency = currency;
            return this;
        }

        @NonNull
        public Builder type(String type) {
            this.type = type;
            return this;
        }

        @NonNull
        public Builder developerPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        @NonNull
        public Builder price(String price) {
            this.price = price;
            return this;
        }

        @NonNull
        public Builder receipt(String receipt) {
            this.receipt = receipt;
            return this;
        }

        @NonNull
        public Builder sku(String sku) {
            this.sku = sku;
            return this;
        }

        @NonNull
        public Builder description(String description) {
            this.description = description;
            return this;
        }

        @NonNull
        public Builder userId(@NonNull String userId) {
            this.userId = userId;
            return this;
        }

        // Payload size is limited to 255 bytes
        private boolean isDeveloperPayloadSizeExceeded() {
            if (this.developerPayloadRaw != null) {
                // getBytes uses the platform default charset, which is UTF-8 on Android, so the
                // limit counts bytes, not characters. For example, 200 Cyrillic letters take 400
                // bytes and fail, while 255 ASCII letters pass.
                byte[] developerPayloadStr = developerPayloadRaw.getBytes();
                return developerPayloadStr.length > 255;
            }
            // A null raw payload is always within the limit.
            return false;
        }
    }
}
