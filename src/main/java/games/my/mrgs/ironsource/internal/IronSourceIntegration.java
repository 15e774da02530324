package games.my.mrgs.ironsource.internal;

import app.brarotor.IntegrationModule;

import games.my.mrgs.ironsource.MRGSIronSource;

/**
 * The IronSource bridge's part of the integration report.
 */
final class IronSourceIntegration extends IntegrationModule {

    private IronSourceIntegration() {
    }

    @Override
    public String getIntegrationResult() {
        MRGSIronSourceImpl ironSource = (MRGSIronSourceImpl) MRGSIronSource.getInstance();
        return "MRGSIronSource{\n" +
                "\tisEnabled: true\n" +
                "\trevenueConfig: " + ironSource.getRevenueConfig() + "\n" +
                "}";
    }
}
