/*
 * Implements the gaa SDK store-info listener interface and keeps a fixed, non-null reference to
 * the OneStoreBilling instance it serves.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import com.gaa.sdk.iap.StoreInfoListener;

public final class StoreInfoListenerAdapter implements StoreInfoListener {

    @NonNull
    public final OneStoreBilling callbacks;

    public StoreInfoListenerAdapter(@NonNull OneStoreBilling callbacks) {
        this.callbacks = callbacks;
    }

}
