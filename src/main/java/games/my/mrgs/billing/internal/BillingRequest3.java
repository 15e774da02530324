/*
 * Holds the data for one billing request: a product, application and user ids, and optional
 * payment fields such as payload, token, price and region. Instances can only be made through
 * Builder.build, which checks the required fields and the payload size before calling the private
 * constructor. Once built, the request exposes read-only getters and has no setters.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.billing.internal.mygames.Product2;

public final class BillingRequest3 {
    /**
     * product, applicationId and userId are always non-null in a built request, because build
     * rejects null; applicationId and userId are also non-empty.
     */
    @NonNull
    private final Product2 product;
    @NonNull
    private final String applicationId;
    @NonNull
    private final String userId;

    /**
     * The remaining string fields are optional and stay null unless the matching builder setter
     * was called.
     */
    private final String developerPayload;
    private final String transactionId;
    private final String signature;
    private final String productType;
    private final String nonce;
    private final String price;
    private final String title;
    private final String purchaseToken;
    private final String description;
    private final String channel;
    private final String serverId;
    private final String region;
    /**
     * This is false unless setTestMode(true) was called on the builder.
     */
    private boolean testMode;

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    @NonNull
    public String getApplicationId() {
        return applicationId;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    public String getProductType() {
        return productType;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getSignature() {
        return signature;
    }

    public String getNonce() {
        return nonce;
    }

    public String getRegion() {
        return region;
    }

    public String getTransactionId() {
        return transactionId;
    }

    @NonNull
    public Product2 getProduct() {
        return product;
    }

    public String getChannel() {
        return channel;
    }

    public String getServerId() {
        return serverId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    @NonNull
    public String getUserId() {
        return userId;
    }

    public boolean isTestMode() {
        return testMode;
    }

    /**
     * Reached only from build, after its checks have passed, so the non-null guarantees on the
     * first three fields hold. Each builder value is copied into the request, and setters called
     * on the builder afterwards do not change a request that is already built.
     */
    private BillingRequest3(@NonNull Builder builder) {
        product = builder.product;
        applicationId = builder.applicationId;
        userId = builder.userId;
        developerPayload = builder.developerPayload;
        transactionId = builder.transactionId;
        signature = builder.signature;
        productType = builder.productType;
        nonce = builder.nonce;
        price = builder.price;
        title = builder.title;
        purchaseToken = builder.purchaseToken;
        description = builder.description;
        channel = builder.channel;
        serverId = builder.serverId;
        region = builder.region;
        testMode = builder.testMode;
    }

    /**
     * Mutable, chained builder in which each setter returns this. build can be called more than
     * once, and each call validates the current values and returns a new request.
     */
    public static class Builder {
        private Product2 product;
        private String applicationId;
        private String userId;
        private String developerPayload;
        private String transactionId;
        private String signature;
        private String productType;
        private String nonce;
        private String price;
        private String title;
        private String purchaseToken;
        private String description;
        private String channel;
        private String serverId;
        private String region;
        private boolean testMode;

        private Builder() {
        }

        @NonNull
        public Builder setProduct(@NonNull Product2 product) {
            this.product = product;
            return this;
        }

        @NonNull
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        @NonNull
        public Builder setPrice(String price) {
            this.price = price;
            return this;
        }

        @NonNull
        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        @NonNull
        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        @NonNull
        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        @NonNull
        public Builder setSignature(String signature) {
            this.signature = signature;
            return this;
        }

        @NonNull
        public Builder setNonce(String nonce) {
            this.nonce = nonce;
            return this;
        }

        @NonNull
        public Builder setRegion(String region) {
            this.region = region;
            return this;
        }

        @NonNull
        public Builder setTransactionId(String transactionId) {
            this.transactionId = transactionId;
            return this;
        }

        @NonNull
        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        @NonNull
        public Builder setServerId(String serverId) {
            this.serverId = serverId;
            return this;
        }

        @NonNull
        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        @NonNull
        public Builder setUserId(@NonNull String userId) {
            this.userId = userId;
            return this;
        }

        @NonNull
        public Builder setApplicationId(@NonNull String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        @NonNull
        public Builder setTestMode(boolean testMode) {
            this.testMode = testMode;
            return this;
        }

        @NonNull
        public BillingRequest3 build() {
            // Checks run in this order: product, applicationId, userId, then payload size. Only
            // the first failing check throws.
            if (product == null)
                throw new IllegalArgumentException("Product cannot be null.");

            // An empty string is rejected as well as null. For example, setApplicationId("") makes
            // build throw.
            if (applicationId == null || applicationId.length() == 0)
                throw new IllegalArgumentException("Application id cannot be null or empty");

            if (userId == null || userId.length() == 0)
                throw new IllegalArgumentException("UserId cannot be null or empty.");

            // The limit counts bytes in the platform default charset, not characters. With UTF-8,
            // 127 two-byte characters come to 254 bytes and pass, while 128 of them come to 256
            // bytes and throw. This check throws IllegalStateException, unlike the
            // IllegalArgumentException thrown by the checks above, and a null payload skips it.
            if (developerPayload != null && developerPayload.getBytes().length > 255) {
                throw new IllegalStateException("developerPayload length exceeded (MAX 255).");
            }
            return new BillingRequest3(this);
        }
    }
}
