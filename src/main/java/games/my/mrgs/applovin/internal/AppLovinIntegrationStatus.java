/*
 * Reports AppLovin integration status as a brace-wrapped, tab-indented text block built from two
 * public flags that other code sets.
 */
package games.my.mrgs.applovin.internal;

import app.brarotor.IntegrationModule;

public final class AppLovinIntegrationStatus extends IntegrationModule {

    public boolean isLoadedAdReceived;
    public boolean isImpressionReceived;

    private AppLovinIntegrationStatus() {
    }

    @Override
    public final String getIntegrationResult() {
        // The isEnabled line is fixed to true, so only the two received flags vary in the output.
        return
                "MRGSAppLovin{\n" +
                "\tisEnabled: true\n" +
                "\tisImpressionReceived: " + isImpressionReceived + "\n" +
                "\tisLoadedAdReceived: " + isLoadedAdReceived + "\n" +
                "}";
    }
}
