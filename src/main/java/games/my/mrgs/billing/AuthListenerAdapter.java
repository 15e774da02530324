/*
 * Implements the gaa SDK auth listener interface and keeps a fixed, non-null reference to the
 * OneStoreBilling instance it serves.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import com.gaa.sdk.auth.OnAuthListener;

public final class AuthListenerAdapter implements OnAuthListener {

    @NonNull
    public final OneStoreBilling callbacks;

    public AuthListenerAdapter(@NonNull OneStoreBilling callbacks) {
        this.callbacks = callbacks;
    }

}
