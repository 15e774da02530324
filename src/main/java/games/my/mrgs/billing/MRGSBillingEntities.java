/*
 * Groups the billing data types in a holder that cannot be instantiated. It has read-only
 * interfaces for transactions, purchase results and product responses, and two mutable request
 * types. MRGSBankPurchaseRequest carries a product id, an optional developer payload and a
 * quantity that is always at least 1, plus optional account, profile, subscription and promo
 * fields set after construction. MRGSBankProductsRequest collects sku and type pairs into a set
 * that the billing implementation reads through getItems.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MRGSBillingEntities {
    /**
     * Private so the class only serves as a namespace for the nested types.
     */
    private MRGSBillingEntities() {

    }

    /**
     * Implemented by BankTransaction, whose factories fill these values from store purchases.
     */
    public interface MRGSBankTransaction {
        long getExpiryTime();

        long getOriginalPurchaseTime();

        int getQuantity();

        String getRawPurchaseResult();

        String getSignature();

        String getTransactionId();

        double getUsd();

        boolean isFirstForApplication();

        boolean isFirstForDevice();

        boolean isFirstForUser();

        boolean isSandbox();
    }

    public interface MRGSBankPurchaseResult {
        @NonNull
        String getDeveloperPayload();

        MRGSError getError();

        @NonNull
        String getProductId();

        MRGSBillingProduct getPurchaseItem();

        MRGSBankTransaction getTransaction();

        boolean isError();
    }

    public interface MRGSBankProductsResponse {
        MRGSError getError();

        List<String> getInvalidItems();

        List<MRGSBillingProduct> getValidItems();

        boolean isError();
    }

    public static class MRGSBankPurchaseRequest {
        private static final int DEFAULT_QUANTITY = 1;

        /**
         * Final and set only by the constructors; empty when no payload is given.
         */
        private final users.FindResult<String> developerPayload;

        private final String productId;

        private String obfuscatedAccountId;
        private String obfuscatedProfileId;
        /**
         * Starts empty, so getOldSubscriptionId returns null until a value is set.
         */
        private users.FindResult<String> oldSubscriptionId = users.FindResult.empty();
        private String promoCode;
        private int quantity;

        public MRGSBankPurchaseRequest(String productId) {
            this.productId = productId;
            this.developerPayload = users.FindResult.empty();
            this.quantity = DEFAULT_QUANTITY;
        }

        public MRGSBankPurchaseRequest(String productId, String developerPayload) {
            this.productId = productId;
            // A null payload becomes empty, so hasDeveloperPayload then reports false.
            this.developerPayload = users.FindResult.ofNullable(developerPayload);
            this.quantity = DEFAULT_QUANTITY;
        }

        public MRGSBankPurchaseRequest(String productId, String developerPayload, int quantity) {
            this.productId = productId;
            this.developerPayload = users.FindResult.ofNullable(developerPayload);
            // Non-positive quantities are raised to 1: 0 or -3 give 1, while 5 stays 5.
            if (quantity <= 0) {
                this.quantity = 1;
            } else {
                this.quantity = quantity;
            }
        }

        public users.FindResult<String> getDeveloperPayload() {
            return developerPayload;
        }

        public String getObfuscatedAccountId() {
            return obfuscatedAccountId;
        }

        public String getObfuscatedProfileId() {
            return obfuscatedProfileId;
        }

        public String getOldSubscriptionId() {
            // Unwraps the optional, giving null when nothing was set.
            return (String) this.oldSubscriptionId.orElse(null);
        }

        public String getProductId() {
            return productId;
        }

        public String getPromoCode() {
            return promoCode;
        }

        public int getQuantity() {
            return quantity;
        }

        public boolean hasDeveloperPayload() {
            return developerPayload.isPresent();
        }

        /**
         * Set user account related identifier.
         *
         * @param obfuscatedAccountId String
         */
        public void setObfuscatedAccountId(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
        }

        /**
         * Set user profile related identifier.
         *
         * @param obfuscatedProfileId String
         */
        public void setObfuscatedProfileId(String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
        }

        /**
         * Set the previously subscribed product Id.
         *
         * @param oldSubscriptionId String
         */
        public void setOldSubscriptionId(String oldSubscriptionId) {
            // Passing null resets the optional to empty instead of storing null.
            this.oldSubscriptionId = users.FindResult.ofNullable(oldSubscriptionId);
        }

        /**
         * Set the promo code.
         *
         * @param promoCode promo code for the purchase
         */
        public void setPromoCode(String promoCode) {
            this.promoCode = promoCode;
        }

        public void setQuantity(int quantity) {
            // Same rule as the three-argument constructor, so quantity never drops below 1.
            if (quantity <= 0) {
                this.quantity = 1;
            } else {
                this.quantity = quantity;
            }
        }

        @NonNull
        @Override
        public String toString() {
            // Quantity is printed in quotes like a string, e.g. quantity='2'.
            return "MRGSBankPurchaseRequest{" +
                    "productId='" + productId + '\'' +
                    ", developerPayload=" + developerPayload +
                    ", oldSubscriptionId=" + oldSubscriptionId +
                    ", obfuscatedAccountId='" + obfuscatedAccountId + '\'' +
                    ", obfuscatedProfileId='" + obfuscatedProfileId + '\'' +
                    ", promoCode='" + promoCode + '\'' +
                    ", quantity='" + quantity + "\'" +
                    '}';
        }
    }

    public static class MRGSBankProductsRequest {
        /**
         * Whether a repeated sku and type pair collapses depends on the equals and hashCode of
         * common.SkuItem.
         */
        private final Set<common.SkuItem> items = new HashSet<>();

        public MRGSBankProductsRequest() {
        }

        public MRGSBankProductsRequest(String sku, String type) {
            this.add(sku, type);
        }

        public void add(String sku, String type) {
            // Wraps the single sku so that both add methods share one loop.
            this.add(Collections.singletonList(sku), type);
        }

        public void add(Collection<String> items, String type) {
            // Every sku in the collection gets the same type; a null collection throws
            // NullPointerException in the loop.
            for (String sku : items) {
                this.items.add(new common.SkuItem(sku, type));
            }
        }

        public Set<common.SkuItem> getItems() {
            // Returns the live set itself, so changes a caller makes through it change this
            // request.
            return items;
        }

        public boolean isEmpty() {
            // True until at least one item has been added.
            return items.isEmpty();
        }

        @NonNull
        @Override
        public String toString() {
            return "MRGSBankProductsRequest{" +
                    "items=" + items +
                    '}';
        }
    }
}
