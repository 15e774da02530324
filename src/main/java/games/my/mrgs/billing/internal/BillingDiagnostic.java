package games.my.mrgs.billing.internal;

import app.brarotor.IntegrationModule;

/**
 * The billing part of the integration report: which billing calls the game has made.
 */
public final class BillingDiagnostic extends IntegrationModule {
    private volatile boolean productsLoaded;
    private volatile boolean productBought;
    private volatile boolean transactionsRestored;

    private BillingDiagnostic() {
    }

    public void loadProducts() {
        productsLoaded = true;
    }

    public void buyProduct() {
        productBought = true;
    }

    public void restoreTransactions() {
        transactionsRestored = true;
    }

    @Override
    public String getIntegrationResult() {
        return "MRGSBank{\n\tloadProducts: " + productsLoaded + "\n\tbuyProduct: " + productBought
                + "\n\trestoreTransactions: " + transactionsRestored + "\n}";
    }
}
