package app.device;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Receives the store's country code when the billing fetches it at start (the billing itself keeps
 * it in the preferences).
 */
public final class CountryCodeProvider {
    private CountryCodeProvider() {
    }

    public static Consumer<String> getConsumer() {
        return code -> MRGSLog.d("MRGSBilling store country code: " + code);
    }
}
