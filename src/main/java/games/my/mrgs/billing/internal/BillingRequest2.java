/*
 * Immutable request holding the SKUs, application id and related identifiers for a billing call,
 * assembled through the nested Builder. Values are set on the builder with chained setters or, for
 * reportUrl, sessionId and channel, by direct field assignment. build checks the two required
 * values, and the private constructor copies every builder field into the final fields.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class BillingRequest2 {

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    @NonNull
    public String getApplicationId() {
        return applicationId;
    }

    public String getReportUrl() {
        return reportUrl;
    }

    public String getSignature() {
        return signature;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it show up in this
     * request.
     */
    @NonNull
    public List<String> getSkus() {
        return skus;
    }

    public String getUserId() { return userId; }

    public String getChannel() {
        return channel;
    }

    public static class Builder {
        private List<String> skus;

        /**
         * These three fields are public, so callers can assign them directly without the matching
         * setters; build copies them like the rest.
         */
        public String reportUrl;
        public String sessionId;
        public String channel;

        private String applicationId;

        private String packageName;

        private String signature;

        private String userId;

        @NonNull
        public Builder setUserId(String formattedUserId) {
            userId = formattedUserId;
            return this;
        }

        @NonNull
        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        private Builder() {
        }

        @NonNull
        public Builder setSkus(@NonNull List<String> skus) {
            // Copies the given list, so later changes to the caller's list do not reach the
            // builder or any request built from it.
            this.skus = new ArrayList<>(skus);
            return this;
        }

        @NonNull
        public Builder setReportUrl(String reportUrl) {
            this.reportUrl = reportUrl;
            return this;
        }

        @NonNull
        public Builder setSignature(String signature) {
            this.signature = signature;
            return this;
        }

        @NonNull
        public Builder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        @NonNull
        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        @NonNull
        public Builder setApplicationId(@NonNull String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        @NonNull
        public BillingRequest2 build() {
            // Only skus and applicationId are checked: a null SKU list or a null or empty
            // application id throws IllegalArgumentException, while an empty SKU list and null
            // optional fields are accepted.
            if (skus == null) {
                throw new IllegalArgumentException("Sku cannot be null");
            }
            if (applicationId == null || applicationId.length() == 0) {
                throw new IllegalArgumentException("Application id cannot be null or empty");
            }
            return new BillingRequest2(this);
        }
    }

    @NonNull
	private final List<String> skus;
    @NonNull
    private final String applicationId;
    private final String packageName;
    private final String signature;
    private final String userId;

    private final String reportUrl;
    private final String sessionId;
    private final String channel;

    private BillingRequest2(@NonNull Builder builder) {
        // Takes the builder's SKU list by reference; a later setSkus on the same builder stores a
        // new list, so requests already built keep theirs.
        this.skus = builder.skus;
        this.applicationId = builder.applicationId;
        this.packageName = builder.packageName;
        this.signature = builder.signature;
        this.userId = builder.userId;
        this.reportUrl = builder.reportUrl;
        this.sessionId = builder.sessionId;
        this.channel = builder.channel;
    }

}
