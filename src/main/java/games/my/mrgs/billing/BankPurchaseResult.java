package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

/**
 * Fields are public and mutable, so getters return whatever was last assigned to them.
 */
public final class BankPurchaseResult implements MRGSBillingEntities.MRGSBankPurchaseResult {

    @NonNull
    public String productIdentifier;
    public MRGSBillingProduct purchaseItem;
    public MRGSBillingEntities.MRGSBankTransaction transaction;
    public MRGSError error;
    public String developerPayload;

    /**
     * @param purchaseItem      Product
     * @param transaction       Created transaction
     * @param developerPayload  Payload set by developer
     */
    public BankPurchaseResult(@NonNull MRGSBillingProduct purchaseItem,
                              MRGSBillingEntities.MRGSBankTransaction transaction,
                              String developerPayload) {
        this.productIdentifier = purchaseItem.getSku();
        this.purchaseItem = purchaseItem;
        this.transaction = transaction;
        this.developerPayload = developerPayload;
    }

    /**
     * @param purchaseItem      Product
     * @param error             Purchase error
     * @param developerPayload  Payload set by developer
     */
    public BankPurchaseResult(@NonNull MRGSBillingProduct purchaseItem,
                              MRGSError error,
                              String developerPayload) {
        this.productIdentifier = purchaseItem.getSku();
        this.purchaseItem = purchaseItem;
        this.error = error;
        this.developerPayload = developerPayload;
    }

    /**
     * @param purchaseItem      Product
     * @param transaction       Created transaction
     * @param error             Purchase error
     * @param developerPayload  Payload set by developer
     */
    public BankPurchaseResult(@NonNull MRGSBillingProduct purchaseItem,
                              MRGSBillingEntities.MRGSBankTransaction transaction,
                              MRGSError error,
                              String developerPayload) {
        this.productIdentifier = purchaseItem.getSku();
        this.purchaseItem = purchaseItem;
        this.transaction = transaction;
        this.error = error;
        this.developerPayload = developerPayload;
    }

    /**
     * @param productIdentifier Product identifier
     * @param purchaseItem      Product (can be Null)
     * @param transaction       Created transaction
     * @param developerPayload  Payload set by developer
     */
    @Deprecated
    public BankPurchaseResult(@NonNull String productIdentifier,
                              MRGSBillingProduct purchaseItem,
                              MRGSBillingEntities.MRGSBankTransaction transaction,
                              String developerPayload) {
        this.productIdentifier = productIdentifier;
        this.purchaseItem = purchaseItem;
        this.transaction = transaction;
        this.developerPayload = developerPayload;
    }

    /**
     * @param productIdentifier Product identifier
     * @param purchaseItem      Product (can be Null)
     * @param error             Purchase error
     * @param developerPayload  Payload set by developer
     */
    @Deprecated
    public BankPurchaseResult(@NonNull String productIdentifier,
                              MRGSBillingProduct purchaseItem,
                              MRGSError error,
                              String developerPayload) {
        this.productIdentifier = productIdentifier;
        this.purchaseItem = purchaseItem;
        this.error = error;
        this.developerPayload = developerPayload;
    }

    /**
     * @param productIdentifier Product identifier
     * @param purchaseItem      Product (can be Null)
     * @param transaction       Created transaction
     * @param error             Purchase error
     * @param developerPayload  Payload set by developer
     */
    @Deprecated
    public BankPurchaseResult(@NonNull String productIdentifier, MRGSBillingProduct purchaseItem, MRGSBillingEntities.MRGSBankTransaction transaction, MRGSError error, String developerPayload) {
        this.productIdentifier = productIdentifier;
        this.purchaseItem = purchaseItem;
        this.transaction = transaction;
        this.error = error;
        this.developerPayload = developerPayload;
    }

    @NonNull
    @Override
    public String getDeveloperPayload() {
        return developerPayload != null ? developerPayload : "";
    }

    @Override
    public MRGSError getError() {
        return error;
    }

    @NonNull
    @Override
    public String getProductId() {
        return productIdentifier;
    }

    @Override
    public MRGSBillingProduct getPurchaseItem() {
        return purchaseItem;
    }

    @Override
    public MRGSBillingEntities.MRGSBankTransaction getTransaction() {
        return transaction;
    }

    @Override
    public boolean isError() {
        return error != null;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSBankPurchaseResult{" +
                "productIdentifier='" + productIdentifier + '\'' +
                ", purchaseItem=" + purchaseItem +
                ", transaction=" + transaction +
                ", error=" + error +
                ", developerPayload='" + developerPayload + '\'' +
                '}';
    }
}
