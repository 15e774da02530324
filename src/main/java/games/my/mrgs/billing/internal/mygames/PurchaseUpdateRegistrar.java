/*
 * Registers and unregisters a receiver for PURCHASES_UPDATED_ACTION and turns each received intent
 * into a BillingResult and purchase list for the BillingCallback. register and unregister are
 * synchronized and guarded by the registered flag, so repeated calls to either are ignored. The
 * receiver is registered as not exported, so broadcasts from other apps are not delivered to it.
 */
package games.my.mrgs.billing.internal.mygames;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import androidx.core.content.ContextCompat;
import games.my.mrgs.billing.internal.BillingCallback;

import java.util.List;

/*package*/ final class PurchaseUpdateRegistrar {
    /*package*/ static final String PURCHASES_UPDATED_ACTION = "games.my.mrgs.mygames.billing.PURCHASES_UPDATED";
    private final PurchaseBroadcastReceiver receiver;
    private final Context context;

    private final BillingCallback listener;
    /**
     * Tracks registration so unregisterReceiver, which throws for a receiver that is not
     * registered, runs only after a matching register.
     */
    private boolean registered;
    PurchaseUpdateRegistrar(@NonNull Context context, @NonNull BillingCallback listener) {
        this.context = context;
        this.listener = listener;
        this.receiver = new PurchaseBroadcastReceiver();
    }

    synchronized final void unregister() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    @NonNull
    final BillingCallback getListener() {
        return listener;
    }
    synchronized final void register() {
        if (!registered) {
            final IntentFilter filter = new IntentFilter(PurchaseUpdateRegistrar.PURCHASES_UPDATED_ACTION);
            ContextCompat.registerReceiver(context, receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            registered = true;
        }
    }


    private final class PurchaseBroadcastReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // The purchase list is null when the extras hold no valid purchase data, so the
            // listener can get a result with null purchases.
            final BillingResult billingResult = BillingHelper.parseResult(intent);
            List<Purchase2> purchases = BillingHelper.getPurchasesFromBundle(intent.getExtras());
            listener.onPurchasesUpdated(billingResult, purchases);
        }
    }

}
