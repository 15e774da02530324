package tracking;

/**
 * A module that hears the tag templates and the ad revenue that the app reports.
 */
public interface AppLifecycleListener {
    void onTagTemplate(String tagTemplate);

    void onAdRevenue(double revenue, String currency, String adNetwork);
}
