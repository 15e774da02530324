package games.my.mrgs.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSModule;

import org.json.JSONObject;

import java.util.Map;

/**
 * The transaction of a failed or cancelled purchase, built from what the product holds of it; and
 * the Samsung billing's settings, taken from the modules' settings.
 */
final class PurchaseTransactionFactory {
    private PurchaseTransactionFactory() {
    }

    @NonNull
    static MRGSBillingEntities.MRGSBankTransaction create(@Nullable MRGSBillingProduct product) {
        return product instanceof BillingProduct ? createTransaction((BillingProduct) product) : new BankTransaction();
    }

    @NonNull
    static MRGSBillingEntities.MRGSBankTransaction createTransaction(@NonNull BillingProduct product) {
        BankTransaction transaction = new BankTransaction();
        transaction.setTransactionId(product.transactionId);
        transaction.setRawPurchaseResult(product.rawPurchaseInfo);
        return transaction;
    }

    @Nullable
    static MRGSSamsungBillingParams create(@NonNull Map<Class<? extends MRGSModule>, MRGSModule> modules,
                                           @NonNull Map<String, JSONObject> serverConfig) {
        return (MRGSSamsungBillingParams) modules.get(MRGSSamsungBillingParams.class);
    }
}
