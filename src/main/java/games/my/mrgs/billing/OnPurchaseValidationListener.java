/*
 * Receives the outcome of a purchase validation: requestSuccess with the parsed result, or
 * requestFail with an error code, description, sq and the request map.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.internal.ValidationResultV2;

public interface OnPurchaseValidationListener {
    void requestSuccess(final @NonNull ValidationResultV2 result, final @NonNull MRGSMap dictionary);
    void requestFail(int error, String description, String sq, MRGSMap dictionary);
}
