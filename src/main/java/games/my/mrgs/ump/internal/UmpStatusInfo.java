/*
 * Integration status entry for the UMP module, reporting a fixed text that marks it enabled but
 * not initialized.
 */
package games.my.mrgs.ump.internal;

import app.brarotor.IntegrationModule;

public final class UmpStatusInfo extends IntegrationModule {

    private UmpStatusInfo() {}

    @Override
    public final String getIntegrationResult() {
        return "MRGSUmp{\n\tisEnabled: true\n\tisInitialized: false\n}";
    }
}
