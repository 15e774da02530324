package app.brarotor;

/**
 * Whether the game reports its purchases (MRGSMetrics.addPurchase).
 */
public final class BillingIntegrationInfo extends IntegrationModule {
    private volatile boolean purchaseInfoProvided;

    private BillingIntegrationInfo() {
    }

    public void markPurchaseInfoProvided() {
        purchaseInfoProvided = true;
    }

    @Override
    public String getIntegrationResult() {
        return "MRGSBilling{\n\tpurchaseInfoProvided: " + purchaseInfoProvided + "\n}";
    }
}
