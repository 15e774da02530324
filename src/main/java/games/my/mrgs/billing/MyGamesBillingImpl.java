package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

/**
 * The MyGames billing singleton: forwards every call to the implementation that the billing module
 * hands it in init, as BillingWrapper does for MRGSBilling.
 */
final class MyGamesBillingImpl extends MRGSMyGamesBilling {
    private MRGSMyGamesBilling impl;

    void init(@NonNull MRGSMyGamesBilling impl) {
        this.impl = impl;
    }

    @Override
    public void isAvailableInCurrentRegion(@NonNull BiConsumer<Boolean, MRGSError> callback) {
        impl.isAvailableInCurrentRegion(callback);
    }

    @Override
    public void setBrowserModeEnabled(boolean enabled) {
        impl.setBrowserModeEnabled(enabled);
    }

    @Override
    public void requestRegionAvailability(@NonNull BiConsumer<MRGSMyGamesBillingRequestRegionResult, MRGSError> callback) {
        impl.requestRegionAvailability(callback);
    }

    @Override
    public void requestRegionAvailability(MRGSMyGamesBillingRequestRegionParams params, @NonNull BiConsumer<MRGSMyGamesBillingRequestRegionResult, MRGSError> callback) {
        impl.requestRegionAvailability(params, callback);
    }

    @Override
    public void autoRestoreTransactions(boolean isAutoRestore) {
        impl.autoRestoreTransactions(isAutoRestore);
    }

    @Override
    public void buyItem(String sku) {
        impl.buyItem(sku);
    }

    @Override
    public void buyItem(String sku, String developerPayload) {
        impl.buyItem(sku, developerPayload);
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        impl.buyItem(request);
    }

    @Override
    public String getBillingName() {
        return impl.getBillingName();
    }

    @Override
    public void getCountryCode(@NonNull Consumer<String> callback) {
        impl.getCountryCode(callback);
    }

    @NonNull
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        return impl.getLoadedProducts();
    }

    @Override
    public MRGSBillingProduct getProductInfo(String sku) {
        return impl.getProductInfo(sku);
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return impl.isBillingAvailable(context);
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, MRGSBillingAvailableCallback callback) {
        impl.isBillingAvailable(context, callback);
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        impl.openSubscriptionManager(activity);
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        impl.requestProductsInfo(request);
    }

    @Override
    public void restoreTransaction() {
        impl.restoreTransaction();
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        impl.setDelegate(delegate);
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        impl.redeemPromoCode(promoCode);
    }
}
