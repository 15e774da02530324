/*
 * Collects flags about the analytics module's setup and its AppsFlyer start progress, which other
 * code sets through the setters and the callback methods, and turns them into integration reports.
 * getIntegrationResult prints the basic flags and getSettingsInfo prints the params.
 * getRecommendations walks the start state in a fixed order: not started, waiting for a user id,
 * request still pending, then failed. The start-related fields are volatile, so a report built on
 * another thread sees their latest values. appsFlyerStartWithError keeps a recorded success, or an
 * earlier and different error, from being replaced.
 */
package games.my.mrgs.analytics.internal;

import app.brarotor.IntegrationModule;

import androidx.annotation.NonNull;

import games.my.mrgs.analytics.MRGSAppsFlyerParams;

@SuppressWarnings("SameParameterValue")
final class AnalyticsDiagnostic extends IntegrationModule {

    private boolean isEnabled;
    private boolean isInitialized;
    private volatile boolean isStartCalled;
    private boolean isForwardPaymentsEnabled;
    private boolean isForwardMetricsEnabled;

    /**
     * isWaitingForCustomerUserId follows the current wait. wasWaitingForCustomerUserId is sticky:
     * it turns true with the first wait and nothing here clears it, so the pending-result message
     * can tell a start that waited for a user id.
     */
    private volatile boolean isWaitingForCustomerUserId;
    private volatile boolean wasWaitingForCustomerUserId;
    private volatile boolean isWaitingForTCF;
    private volatile boolean isStartSucceeded;
    private volatile boolean isStartRequestCompleted;
    /**
     * A null startError means no failure is recorded. startErrorCode only matters while startError
     * is non-null.
     */
    private volatile String startError;
    private volatile int startErrorCode;

    private MRGSAppsFlyerParams params;

    private AnalyticsDiagnostic() {}

    private void appendAppsFlyerStartRecommendation(@NonNull StringBuilder recommendations,
                                                    @NonNull MRGSAppsFlyerParams params) {
        // Each volatile field is read once into a local, so the branches below test a single read
        // even if a callback updates the fields meanwhile.
        boolean completed = isStartRequestCompleted;
        String error = startError;
        // The first branch that matches wins. For example, if start was called, the user-id wait
        // is on and an error is stored, only the user-id message is added.
        if (!isStartCalled) {
            @SuppressWarnings("StringBufferReplaceableByString")
            StringBuilder reason = new StringBuilder();
            if (isWaitingForTCF) {
                reason.append("it waits for consent from CMP, at most ")
                        .append(params.getWaitForTCF())
                        .append(" s (waitForTCF)");
            } else {
                reason.append("it starts when the first activity of the app starts");
            }
            recommendations.append("MRGSAnalytics: AppsFlyer is not started yet: ")
                    .append(reason)
                    .append(". Call checkIntegration again after AppsFlyer starts.\n");
        } else if (isWaitingForCustomerUserId) {
            recommendations.append("MRGSAnalytics: AppsFlyer waits for the user id (waitForCustomerUserId)" +
                    " and doesn't send data. Authorize the user with MRGSUsers#setUserId(<USER_ID>).\n");
        } else if (!completed) {
            if (wasWaitingForCustomerUserId) {
                recommendations.append("MRGSAnalytics: AppsFlyer start result is unknown yet: after " +
                        "waitForCustomerUserId AppsFlyer reports it with the next session. Send the app to " +
                        "background for longer than minTimeBetweenSessions (5 s by default) and call " +
                        "checkIntegration again.\n");
            } else {
                recommendations.append("MRGSAnalytics: AppsFlyer start request hasn't completed yet. " +
                        "Call checkIntegration again later.\n");
            }
        } else if (error != null) {
            recommendations.append("MRGSAnalytics: ").append(error).append(". ")
                    .append(getStartErrorHint())
                    .append("\n");
        }
    }

    @NonNull
    private String getStartErrorHint() {
        // Code 10 gets the session-spacing hint and code 11 gets the stopped hint. Every other
        // code falls back to the devKey and network hint.
        switch (startErrorCode) {
            case 10:
                return "AppsFlyer skipped the launch as too close to the previous one. Send the app to " +
                        "background for longer than minTimeBetweenSessions (5 s by default) and call " +
                        "checkIntegration again.";
            case 11:
                return "AppsFlyer is stopped with AppsFlyerLib.stop(true) and doesn't send data.";
            default:
                return "Check that devKey is correct and that the device has network access.";
        }
    }

    /**
     * The error is cleared before the request is marked completed, so a report read between the
     * two writes shows a pending start rather than a stale failure.
     */
    public void appsFlyerStartSuccess() {
        isStartSucceeded = true;
        startError = null;
        isStartRequestCompleted = true;
    }

    public void appsFlyerStartWithError(int errorCode, @NonNull String error) {
        // After a success, later error callbacks are ignored.
        if (isStartSucceeded) {
            return;
        }
        // a skipped launch does not overwrite an earlier, different error
        if (errorCode == 10
                && startError != null && startErrorCode != 10) {
            return;
        }
        startErrorCode = errorCode;
        startError = error;
        isStartRequestCompleted = true;
    }

    public void forwardMetricsEnabled() {
        isForwardMetricsEnabled = true;
    }

    public void forwardPaymentsEnabled() {
        isForwardPaymentsEnabled = true;
    }

    @Override
    @NonNull
    public String getIntegrationResult() {
        return "MRGSAnalytics{" +
                "\n\tisEnabled: " + this.isEnabled +
                "\n\tisInitialized:: " + this.isInitialized +
                "\n\tisStartCalled: " + this.isStartCalled +
                "\n\tisForwardPaymentsEnabled: " + this.isForwardPaymentsEnabled +
                "\n\tisForwardMetricsEnabled: " + this.isForwardMetricsEnabled +
                "\n}";
    }

    @Override
    @NonNull
    public String getRecommendations() {
        StringBuilder result = new StringBuilder();
        // When nothing needs reporting, the returned string is empty.
        if (this.params == null) {
            result.append("MRGSAnalytics: Module was added to the project, MRGSAppsFlyerParams is null. " +
                    "Maybe, did you forget to add settings for MRGSAnalytics module?\n");
        }
        // Start advice is given only when the module is enabled and params exist, because the TCF
        // message reads getWaitForTCF from params.
        if (isEnabled && params != null) {
            appendAppsFlyerStartRecommendation(result, params);
        }
        return result.toString();
    }

    @Override
    public boolean hasSettings() {
        return true;
    }

    @Override
    @NonNull
    public String getSettingsInfo() {
        return params != null ? params.toString() : "MRGSAppsFlyerParams:{ <empty> }";
    }

    public void initialized() {
        isInitialized = true;
    }

    public void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public void setParams(MRGSAppsFlyerParams params) {
        this.params = params;
    }

    public void setWaitingForCustomerUserId(boolean waiting) {
        // Only a true value sets the sticky flag, so setting false later ends the current wait but
        // keeps the history.
        if (waiting) {
            wasWaitingForCustomerUserId = true;
        }
        isWaitingForCustomerUserId = waiting;
    }

    public void setWaitingForTCF(boolean waiting) {
        isWaitingForTCF = waiting;
    }

    public void start() {
        isStartCalled = true;
    }

}
