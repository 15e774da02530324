package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The billing of a platform without a store: nothing can be loaded or bought, and each request is
 * answered as such.
 */
class DefaultBilling extends MRGSBilling {
    private MRGSBillingDelegate delegate;

    static DefaultBilling create() {
        return new DefaultBilling();
    }

    @Override
    public void autoRestoreTransactions(boolean isAutoRestore) {
    }

    @Override
    public void buyItem(String sku) {
        buyItem(sku, null);
    }

    @Override
    public void buyItem(String sku, String developerPayload) {
        buyItem(new MRGSBillingEntities.MRGSBankPurchaseRequest(sku, developerPayload));
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.d("MRGSBilling: no billing for this platform, buyItem is not available");
        if (delegate != null) {
            String sku = request != null ? request.getProductId() : null;
            delegate.onReceiveFailedPurchase(new BankPurchaseResult(new BillingProduct(sku != null ? sku : "unknown"),
                    MRGSBillingError.MRGSBillingError(1, "Billing is not available"), null));
        }
    }

    @Override
    public String getBillingName() {
        return BILLING_UNKNOWN;
    }

    @NonNull
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        return new ArrayList<>();
    }

    @Override
    public MRGSBillingProduct getProductInfo(String sku) {
        return null;
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return false;
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, MRGSBillingAvailableCallback callback) {
        if (callback != null) {
            callback.onAvailable(false);
        }
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        if (delegate != null) {
            delegate.onReceiveProductsError(BankProductsResponse.newInstance(
                    MRGSBillingError.MRGSBillingError(1, "Billing is not available")));
        }
    }

    @Override
    public void restoreTransaction() {
        if (delegate != null) {
            delegate.onTransactionsRestoreCompleted();
        }
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public void redeemPromoCode(String promoCode) {
    }
}
