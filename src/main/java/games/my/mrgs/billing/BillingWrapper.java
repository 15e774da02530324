/*
 * Forwards every MRGSBilling call to a replaceable base backend. Callers keep this one object
 * while the real store implementation is swapped in through setBase. Until then, base is a
 * DefaultBilling and isInitialised reports false. The start, connection and purchase-validation
 * listener calls are passed on only when the current base implements the matching interface.
 * Otherwise those calls do nothing.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.internal.ValidationResultV2;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

public final class BillingWrapper extends MRGSBilling implements BillingConnection, MyGamesStartListener, OnPurchaseValidationListener {

    private MRGSBilling base;

    public BillingWrapper() {
        base = new DefaultBilling();
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
        base.autoRestoreTransactions(autoRestore);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest productInfo) {
        base.buyItem(productInfo);
    }

    @Override
    public void buyItem(String productId) {
        base.buyItem(productId);
    }

    @Override
    public void buyItem(String productId, String developerPayload) {
        base.buyItem(productId, developerPayload);
    }

    @NonNull
    public <T extends MRGSBilling> T getBase() {
        // This is an unchecked cast. If the caller asks for the wrong T, the ClassCastException
        // appears where the caller uses the result, not inside this method.
        return (T) base;
    }

    @Override
    public String getBillingName() {
        return base.getBillingName();
    }

    @Override
    public void getCountryCode(@NonNull Consumer<String> callback) {
        base.getCountryCode(callback);
    }

    @NonNull
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        return base.getLoadedProducts();
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        return base.getProductInfo(productId);
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return base.isBillingAvailable(context);
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, MRGSBillingAvailableCallback callback) {
        base.isBillingAvailable(context, callback);
    }

    boolean isInitialised() {
        // Becomes true only after setBase installs a backend other than a DefaultBilling. The
        // DefaultBilling set by the constructor keeps this false.
        return base != null && !(base instanceof DefaultBilling);
    }

    @Override
    public void onStart() {
        // Does nothing when the current base is not a MyGamesStartListener. This lets the wrapper
        // implement the interface whatever backend is installed.
        if (base instanceof MyGamesStartListener) {
            ((MyGamesStartListener) base).onStart();
        }
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        base.openSubscriptionManager(activity);
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        base.redeemPromoCode(promoCode);
    }

    @Override
    public void requestFail(int code, String description, String productId, MRGSMap info) {
        if (base instanceof OnPurchaseValidationListener) {
            ((OnPurchaseValidationListener)base).requestFail(code, description, productId, info);
        }
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest productList) {
        base.requestProductsInfo(productList);
    }

    @Override
    public void requestSuccess(@NonNull ValidationResultV2 result, @NonNull MRGSMap userData) {
        if (base instanceof OnPurchaseValidationListener) {
            ((OnPurchaseValidationListener) base).requestSuccess(result, userData);
        }
    }

    @Override
    public void restoreTransaction() {
        base.restoreTransaction();
    }

    /**
     * Affects only calls made after the swap. A delegate or auto-restore setting passed earlier
     * went to the old base, and nothing here copies it to the new one.
     */
    public void setBase(@NonNull MRGSBilling billing) {
        base = billing;
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        base.setDelegate(delegate);
    }

    @Override
    public void startConnection() {
        if (base instanceof BillingConnection) {
            ((BillingConnection) base).startConnection();
        }
    }

}
