/*
 * Implements the gaa SDK query-purchases listener interface and keeps a fixed, non-null reference
 * to the OneStoreBilling instance it serves.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import com.gaa.sdk.iap.QueryPurchasesListener;

public final class QueryPurchasesListenerAdapter implements QueryPurchasesListener {

    @NonNull
    public final OneStoreBilling callbacks;

    public QueryPurchasesListenerAdapter(@NonNull OneStoreBilling callbacks) {
        this.callbacks = callbacks;
    }

}
