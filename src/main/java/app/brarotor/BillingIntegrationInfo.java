package app.brarotor;

/**
 * Whether the game reports its purchases (MRGSMetrics.addPurchase).
 */
public final class BillingIntegrationInfo extends IntegrationModule {
    private volatile boolean purchaseInfoProvided;
    private volatile boolean billingApiUsed;

    private BillingIntegrationInfo() {
    }

    public void markBillingApiUsed() {
        billingApiUsed = true;
    }

    public void markPurchaseInfoProvided() {
        purchaseInfoProvided = true;
    }

    @Override
    public String getIntegrationResult() {
        return "MRGSBilling{\n\tbillingApiUsed: " + billingApiUsed + "\n\tpurchaseInfoProvided: " + purchaseInfoProvided + "\n}";
    }
}
