/*
 * Holds the outcome of a product request in one of two forms: an error, or a list of valid
 * products plus a list of invalid identifiers. Each constructor fills only one of these forms. The
 * static factories choose the constructor. Callers should check isError before reading the lists,
 * because both lists stay null on the error path.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class BankProductsResponse implements MRGSBillingEntities.MRGSBankProductsResponse {

    private MRGSError error;
    private ArrayList<String> invalidItems;
    private ArrayList<MRGSBillingProduct> validItems;

    @NonNull
    public static BankProductsResponse newInstance(@NonNull MRGSError error) {
        return new BankProductsResponse(error);
    }

    @NonNull
    public static BankProductsResponse newInstance(@NonNull Collection<? extends MRGSBillingProduct> validItems,
                                                   @NonNull Collection<String> invalidItems) {
        return new BankProductsResponse(validItems, invalidItems);
    }

    BankProductsResponse(@NonNull Collection<? extends MRGSBillingProduct> validItems,
                         @NonNull Collection<String> invalidItems) {
        // Copies the incoming collections, so later changes the caller makes to them do not alter
        // this response.
        this.validItems = new ArrayList<>(validItems);
        this.invalidItems = new ArrayList<>(invalidItems);
    }

    BankProductsResponse(@NonNull MRGSError error) {
        this.error = error;
    }

    @Override
    public MRGSError getError() {
        return error;
    }

    @Override
    public List<String> getInvalidItems() {
        return invalidItems;
    }

    @Override
    public List<MRGSBillingProduct> getValidItems() {
        return validItems;
    }

    @Override
    public boolean isError() {
        // A response is an error only through a non-null error. In that case getValidItems and
        // getInvalidItems return null.
        return error != null;
    }
}
