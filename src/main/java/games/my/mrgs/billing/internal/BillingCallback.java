package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.billing.internal.mygames.BillingResult;
import games.my.mrgs.billing.internal.mygames.Purchase2;

import java.util.List;

/**
 * Receives the MyGames purchase results that the billing client's receiver takes from the
 * purchase screens' broadcast.
 */
public interface BillingCallback {
    void onPurchasesUpdated(@NonNull BillingResult result, @Nullable List<Purchase2> purchases);
}
