/*
 * Holds one store purchase as a mutable value behind MRGSBankTransaction, built from either an
 * Amazon PurchaseResponse or a Google Play Purchase by the two fromPurchase factories. The
 * factories fill only what the store object supplies: transaction id, raw store JSON and purchase
 * time, plus signature and quantity for Play. The first-for flags, sandbox, usd and expiry keep
 * their defaults until a caller completes them through the setters. getTransactionId gives Play
 * purchases an id even when the store provides no order id.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import com.amazon.device.iap.model.PurchaseResponse;
import com.android.billingclient.api.Purchase;

import java.util.Date;

public final class BankTransaction implements MRGSBillingEntities.MRGSBankTransaction {
    private boolean isFirstForApplication;
    private boolean isFirstForDevice;
    private boolean isFirstForUser;
    private boolean isSandbox;
    private double usd;

    /**
     * Zero means no expiry was set; neither factory sets one.
     */
    private long expiryTime = 0;
    private long originalPurchaseTime;

    /**
     * Defaults to one item, and the Amazon factory leaves it at that.
     */
    private int quantity = 1;
    private String rawStoreResult;
    private String signature;
    private String transactionId;

    @NonNull
    public static BankTransaction fromPurchase(@NonNull PurchaseResponse response) {
        BankTransaction bankTransaction = new BankTransaction();
        // The Amazon receipt id serves as the transaction id, and the whole receipt is kept as
        // JSON text.
        bankTransaction.transactionId = response.getReceipt().getReceiptId();
        bankTransaction.rawStoreResult = response.getReceipt().toJSON().toString();

        Date purchaseDate = response.getReceipt().getPurchaseDate();
        // A missing purchase date is stored as 0 instead of failing.
        bankTransaction.setOriginalPurchaseTime(purchaseDate != null ? purchaseDate.getTime() : 0);

        return bankTransaction;
    }

    @NonNull
    public static BankTransaction fromPurchase(@NonNull Purchase purchase) {
        BankTransaction bankTransaction = new BankTransaction();

        // Goes through getTransactionId so that test SKUs and purchases without an order id still
        // get a usable id.
        bankTransaction.transactionId = getTransactionId(purchase);
        bankTransaction.rawStoreResult = purchase.getOriginalJson();
        bankTransaction.signature = purchase.getSignature();
        bankTransaction.quantity = purchase.getQuantity();
        bankTransaction.originalPurchaseTime = purchase.getPurchaseTime();

        return bankTransaction;
    }

    @NonNull
    public static String getTransactionId(Purchase purchase) {
        // At least one SKU is required, and only the first one decides the id.
        String sku = purchase.getSkus().get(0);
        // Test purchases
        if ("android.test.purchased".equals(sku) ||
                "android.test.reward".equals(sku)) {
            // The two reserved test SKUs get an id joined from two Identifiers values instead of
            // an order id.
            return games.my.mrgs.Identifiers.primaryId() + games.my.mrgs.Identifiers.secondaryId();
        }
        // Real purchases
        else {
            if (storage.StringUtils.isEmpty(purchase.getOrderId())) {
                // With no order id, the id is a hash of sku, purchase time and token joined as
                // text, e.g. sku "coins", time 42 and token "abc" hash "coins42abc".
                return games.my.mrgs.Identifiers.hash(sku + purchase.getPurchaseTime() + purchase.getPurchaseToken());
            }
            return purchase.getOrderId();
        }
    }

    @Override
    public long getExpiryTime() {
        return expiryTime;
    }

    @Override
    public long getOriginalPurchaseTime() {
        return originalPurchaseTime;
    }

    @Override
    public int getQuantity() {
        return quantity;
    }

    @Override
    public String getRawPurchaseResult() {
        return rawStoreResult;
    }

    @Override
    public String getSignature() {
        return signature;
    }

    @Override
    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public double getUsd() {
        return usd;
    }

    @Override
    public boolean isFirstForApplication() {
        return isFirstForApplication;
    }

    @Override
    public boolean isFirstForDevice() {
        return isFirstForDevice;
    }

    @Override
    public boolean isFirstForUser() {
        return isFirstForUser;
    }

    @Override
    public boolean isSandbox() {
        return isSandbox;
    }

    /**
     * The setters below fill the fields that the factories leave at their defaults, once that
     * information is known.
     */
    public void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }

    public void setFirstForApplication(boolean isFirstForApplication) {
        this.isFirstForApplication = isFirstForApplication;
    }

    public void setFirstForDevice(boolean isFirstForDevice) {
        this.isFirstForDevice = isFirstForDevice;
    }

    public void setFirstForUser(boolean isFirstForUser) {
        this.isFirstForUser = isFirstForUser;
    }

    public void setOriginalPurchaseTime(long originalPurchaseTime) {
        this.originalPurchaseTime = originalPurchaseTime;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setRawPurchaseResult(String rawStoreResult) {
        this.rawStoreResult = rawStoreResult;
    }

    public void setSandbox(boolean sandbox) {
        isSandbox = sandbox;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setUsd(double usd) {
        this.usd = usd;
    }
}
