/*
 * Groups a purchase, its product, the OneStoreBilling instance and the validation result together
 * as a consume listener. All four values are public final fields set once by the constructor,
 * which performs no null checks.
 */
package games.my.mrgs.billing;

import com.gaa.sdk.iap.ConsumeListener;
import com.gaa.sdk.iap.PurchaseData;

import games.my.mrgs.billing.internal.GaaBillingProduct;
import games.my.mrgs.billing.internal.ValidationResultV2;

public final class PurchaseConsumeListener implements ConsumeListener {

    public final PurchaseData purchaseData;
    public final GaaBillingProduct baseBilling;
    public final OneStoreBilling billingCallback;
    public final ValidationResultV2 validationResult;

    public PurchaseConsumeListener(OneStoreBilling billingCallback,  GaaBillingProduct baseBilling,
                                   PurchaseData purchaseData, ValidationResultV2 validationResult) {
        this.billingCallback = billingCallback;
        this.baseBilling = baseBilling;
        this.purchaseData = purchaseData;
        this.validationResult = validationResult;
    }
}
