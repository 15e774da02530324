package games.my.mrgs;

import androidx.annotation.NonNull;

import app.brarotor.BillingIntegrationInfo;
import app.brarotor.IntegrationChecker;

import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MetricsDispatcher;
import games.my.mrgs.internal.ServiceBridge;
import games.my.mrgs.internal.UploadQueue;

import java.util.Locale;

import mrgs.metrics.MetricEvent;
import mrgs.metrics.MetricsManager;

import storage.ExecutorUtils;

/** Interface for tracking arbitrary metrics */
public final class MRGSMetrics
{
    /**
     * Metric id indicating that the application has started.
     *
     * @see #APP_RUN_REG_OBJECT
     * @see #APP_RUN_RESUME_OBJECT
     * @see #APP_RUN_CLEAN_START_OBJECT
     * @see #addMetric(int)
     */
    public static final int APP_RUN                     = -1;
    /**
     * Metric id for application startup (registration).
     *
     * @see #addMetric(int)
     */
    public static final int APP_RUN_REG_OBJECT          =  1;
    /**
     * Metric id for application startup on resume.
     *
     * @see #addMetric(int)
     */
    public static final int APP_RUN_RESUME_OBJECT       =  2;
    /**
     * Metric id for clean application startup.
     *
     * @see #addMetric(int)
     */
    public static final int APP_RUN_CLEAN_START_OBJECT  =  3;
    /**
     * Notification show
     */
    public static final int NOTIFICATION_SHOW           = -6;
    /**
     * Notification click
     */
    public static final int NOTIFICATION_CLICK          = -7;

    //#region addMetric

    /**
     * Sends message about corresponding usage metric to backend.
     *
     * @param metricId
     *            Metric id.
     */
    public static void addMetric(int metricId) {
        // Shorter overloads pass value1 = 1 and 0 for the rest. For example, addMetric(APP_RUN)
        // tracks (-1, 1, 0, 0).
        addMetric(metricId, 1, 0,  0);
    }

    /**
     * Sends message about corresponding usage metric to backend.
     *
     * @param metricCode
     *            Metric code (semantic id).
     */
    public static void addMetric(String metricCode) {
        addMetric(metricCode, 1, 0, 0);
    }

    /**
     * Sends message about corresponding usage metric to backend.
     *
     * @param metricId
     *            Metric id.
     * @param value1
     *            First metric parameter value.
     */
    public static void addMetric(int metricId, int value1) {
        addMetric(metricId, value1, 0, 0);
    }

    /**
     * Sends message about corresponding usage metric to backend.
     *
     * @param metricCode
     *            Metric code (semantic id).
     * @param value1
     *            First metric parameter value.
     */
    public static void addMetric(String metricCode, int value1) {
        addMetric(metricCode, value1, 0, 0);
    }

    /**
     * Sends message about corresponding usage metric to backend.
     *
     * @param metricId
     *            Metric id.
     * @param value1
     *            First metric parameter value.
     * @param value2
     *            Second metric parameter value.
     */
    public static void addMetric(int metricId, int value1, int value2) {
        addMetric(metricId, value1, value2, 0);
    }

    /**
     * Sends message about corresponding usage metric to backend.
     *
     * @param metricCode
     *            Metric code (semantic id).
     * @param value1
     *            First metric parameter value.
     * @param value2
     *            Second metric parameter value.
     */
    public static void addMetric(String metricCode, int value1, int value2) {
        addMetric(metricCode, value1, value2, 0);
    }

    /**
     * Sends message about corresponding usage metric to backend.
     *
     * @param metricId
     *            Metric id.
     * @param value1
     *            First metric parameter value.
     * @param value2
     *            Second metric parameter value.
     * @param value3
     *            Third metric parameter value.
     */
    public static void addMetric(int metricId, int value1, int value2, int value3)
    {
        // The int variant runs on ExecutorUtils, so it returns before the event is tracked. The
        // String variant runs on the caller's thread, so the relative order of mixed int and
        // String calls is not guaranteed.
        Runnable runnable = () ->
        {
            // Locale.US keeps %d output in ASCII digits whatever the device locale.
            final String message =
                    "[METRICS] " + String.format(Locale.US, "addMetric(%d, %d, %d, %d)", metricId, value1, value2, value3);
            MRGSLog.trace(message);

            final MetricEvent event = MetricEvent.ofMetricId(metricId)
                    .withValue(value1).withLevel(value2).withObjectId(value3).build();
            // The event is tracked first, then forwarded. An exception thrown here stops the
            // ServiceBridge and dispatcher calls for this event.
            MetricsManager.getInstance().track(event);

            // Integer metrics go to ServiceBridge.onLevelUp, while String metrics go to
            // onPurchase.
            ServiceBridge.onLevelUp(metricId, value1, value2, value3);
            MetricsDispatcher.dispatchIntMetricEvent(metricId, value1, value2, value3);
        };
        ExecutorUtils.execute(runnable);
    }

    /**
     * Sends message about corresponding usage metric to backend.
     *
     * @param metricCode
     *            Metric code (semantic id).
     * @param value1
     *            First metric parameter value.
     * @param value2
     *            Second metric parameter value.
     * @param value3
     *            Third metric parameter value.
     */
    public static void addMetric(String metricCode, int value1, int value2, int value3)
    {
        // Unlike the int overload, this runs synchronously, and any exception reaches the caller.
        final String message =
            "[METRICS] " + String.format(Locale.US, "addMetric(%s, %d, %d, %d)", metricCode, value1, value2, value3);
        MRGSLog.trace(message);

        final MetricEvent event = MetricEvent.ofMetricCode(metricCode)
                .withValue(value1).withLevel(value2).withObjectId(value3).build();
        MetricsManager.getInstance().track(event);

        ServiceBridge.onPurchase(metricCode, value1, value2, value3);
        MetricsDispatcher.dispatchNamedMetricEvent(metricCode, value1, value2, value3);
    }
    //#endregion

    /**
     * Sends info about user purchase event to the service. Errors are logged
     * and not thrown.
     *
     * @param event the event representing the client purchase event
     */
    public static void addPurchase(@NonNull MRGSPurchaseEvent event) {
        MRGSLog.function();
        try {
            // A LoginEvent is reported here and then still passes through the branches below.
            // Unless it is also a server or buffered event, it ends in the transfer branch.
            if (event instanceof MRGSPurchaseEvent.LoginEvent) {
                ServiceBridge.onLogin(((MRGSPurchaseEvent.LoginEvent) event).provider, ((MRGSPurchaseEvent.LoginEvent) event).userId, ((MRGSPurchaseEvent.LoginEvent) event).accessToken);
            }

            if (event instanceof MRGSPurchaseEvent.ServerPurchaseEvent)
            {
                final MetricsManager manager = MetricsManager.getInstance();
                ((MRGSPurchaseEvent.ServerPurchaseEvent) event).prepare();
                manager.sendWithDeviceIds(null, ((MRGSPurchaseEvent.ServerPurchaseEvent) event).getPayload());
            }
            else if (event instanceof MRGSPurchaseEvent.BufferedPurchaseEvent)
            {
                // Buffered events are placed at the front of the upload buffer, not appended.
                UploadQueue.prependToBuffer(((MRGSPurchaseEvent.BufferedPurchaseEvent) event).getRequest());
            } else {
                MRGSTransferManager.send(event.getTransferData());
            }

            // record that purchase info has been provided
            final BillingIntegrationInfo confirmationInfo = (BillingIntegrationInfo) IntegrationChecker.getModule(BillingIntegrationInfo.class);
            confirmationInfo.markPurchaseInfoProvided();
        } catch (Throwable t) {
            // Catching Throwable means nothing escapes to the caller. Only t's string form is
            // logged, with no stack trace.
            MRGSLog.error("MRGSMetrics.addPurchase(), exception: " + t);
        }
    }
}
