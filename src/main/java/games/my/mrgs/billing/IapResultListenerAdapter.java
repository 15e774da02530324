/*
 * Implements the gaa SDK IAP result listener interface and keeps a fixed, non-null reference to
 * the OneStoreBilling instance it serves.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import com.gaa.sdk.iap.IapResultListener;

public final class IapResultListenerAdapter implements IapResultListener {

    @NonNull
    public final OneStoreBilling callbacks;

    public IapResultListenerAdapter(@NonNull OneStoreBilling callbacks) {
        this.callbacks = callbacks;
    }

}
