package games.my.mrgs.billing;

import games.my.mrgs.MRGSMetrics;

/**
 * Usage metrics of the billing flow, one metric code per step.
 */
public final class BillingMetrics {
    private BillingMetrics() {
    }

    public static void logPurchasingEvent() {
        MRGSMetrics.addMetric("billing_purchasing");
    }

    public static void logPurchasedEvent() {
        MRGSMetrics.addMetric("billing_purchased");
    }

    public static void logCanceledEvent() {
        MRGSMetrics.addMetric("billing_canceled");
    }

    public static void logFailedEvent() {
        MRGSMetrics.addMetric("billing_failed");
    }

    public static void logPendingEvent() {
        MRGSMetrics.addMetric("billing_pending");
    }

    public static void logConsumingFailedEvent() {
        MRGSMetrics.addMetric("billing_consuming_failed");
    }

    public static void logRestoredEvent() {
        MRGSMetrics.addMetric("billing_restored");
    }

    public static void logProductsLoadingFailedEvent() {
        MRGSMetrics.addMetric("billing_products_loading_failed");
    }

    public static void logStartValidationEvent() {
        MRGSMetrics.addMetric("billing_validation_started");
    }

    public static void logSuccessfulValidationEvent() {
        MRGSMetrics.addMetric("billing_validation_successful");
    }

    public static void logFailedValidationEvent() {
        MRGSMetrics.addMetric("billing_validation_failed");
    }

    public static void logUnreachableServerEvent() {
        MRGSMetrics.addMetric("billing_server_unreachable");
    }

    public static void logServerErrorEvent() {
        MRGSMetrics.addMetric("billing_server_error");
    }
}
