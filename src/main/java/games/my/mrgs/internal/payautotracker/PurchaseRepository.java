package games.my.mrgs.internal.payautotracker;

import java.util.List;
import java.util.Set;

import N5.c_2;

public interface PurchaseRepository {

    /**
     * Every operation takes a continuation and returns Object rather than a typed result.
     */
    Object savePurchases(List purchases, c_2 continuation);
    Object loadPurchases(c_2 continuation);
    Object loadPendingPurchases(c_2 continuation);
    Object clearPurchases(c_2 continuation);
    Object removePurchases(Set purchaseTokens, c_2 continuation);
    Object addPurchases(List restoredPurchases, c_2 continuation);
}
