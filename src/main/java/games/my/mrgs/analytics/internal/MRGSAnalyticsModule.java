/*
 * Connects the analytics singleton to the service's module lifecycle and exposes its AppsFlyer
 * features through AnalyticsApi. init looks up the AppsFlyer params and initialises the shared
 * AnalyticsImpl. Only if that succeeds does it register upload listeners for payment checks and
 * for the "online" action, whose completion re-tracks the total session. Metric calls are gated on
 * the AppsFlyer forward-metrics flag, packed into an MRGSMap and turned into an AppsFlyer event by
 * processMetricAction. No state is held in fields: every method reaches the objects it uses
 * through MRGSAnalytics.getInstance() at call time.
 */
package games.my.mrgs.analytics.internal;

import api.AnalyticsApi;

import app.tornerio.config.ConfigProvider;
import app.tornerio.config.MRGSConfig;

import app.brarotor.IntegrationChecker;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import games.my.mrgs.MRGSModule;

final class MRGSAnalyticsModule extends MRGSLifecycleModule implements AnalyticsApi {

    /**
     * Reads the flag from the AppsFlyer object held by the analytics singleton; both
     * dispatchMetricEvent overloads and init consult it.
     */
    private boolean isForwardMetricsEnabled() {
        return ((AppsFlyerImpl) ((AnalyticsImpl) MRGSAnalytics.getInstance()).getAppsFlyer()).isForwardMetricsEnabled();
    }

    /**
     * Turns a packed metric into an AppsFlyer event. A numeric id, converted to text, takes
     * precedence over metricCode, and a negative id drops the metric silently.
     */
    private void processMetricAction(@NonNull MRGSMap action) {
        MRGSAnalytics analytics = MRGSAnalytics.getInstance();

        Integer metricId = (Integer) action.get("metricId");
        if (metricId != null && metricId < 0) {
            return;
        }

        String eventName = metricId != null ? String.valueOf(metricId) : null;
        if (eventName == null) {
            eventName = (String) action.get("metricCode");
        }

        // Reached only when neither key yields a name, for example when the string overload is
        // called with a null code.
        if (eventName == null) {
            MRGSLog.vp("MRGSAnalytics cannot send addMetric, cause eventName is null");
            return;
        }

        // Each value goes through String.valueOf, so a missing key becomes the text "null" instead
        // of being omitted; level is sent twice, as level and af_level. Example:
        // dispatchMetricEvent(12, 5, 3, 7) sends event "12" with value "5", level "3", af_level
        // "3" and objectId "7".
        Map<String, Object> eventParams = new HashMap<>(4);
        eventParams.put("value", String.valueOf(action.get("value")));
        eventParams.put("level", String.valueOf(action.get("level")));
        eventParams.put("af_level", String.valueOf(action.get("level")));
        eventParams.put("objectId", String.valueOf(action.get("objectId")));

        analytics.getAppsFlyer().sendEvent(eventName, eventParams);
    }

    //<editor-fold desc="Lifecycle">
    @Override
    public void onAppStart(@NonNull Activity activity) {
        ((AnalyticsImpl) MRGSAnalytics.getInstance()).start(activity);
    }

    /**
     * Re-tracks the total session on each call; the "online" upload listener registered in init
     * triggers the same tracking.
     */
    @Override
    public void onStart(@NonNull Activity activity) {
        ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackTotalSession();
    }
    //</editor-fold>

    @Override
    public String getName() {
        return MRGSModules.ANALYTICS.moduleName;
    }

    public String getVersion() {
        return "6.38.4";
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon, giving "6.38.4:11443".
        return getVersion() + ':' + getBuild();
    }

    public String getBuild() {
        return String.valueOf(11443);
    }

    @Override
    public boolean init(@NonNull MRGService service,
                        @NonNull final MRGServiceParams params,
                        @NonNull Map<Class<? extends MRGSModule>, MRGSModule> modules,
                        @NonNull Map<String, JSONObject> jsonConfigs) {
        // The diagnostic receives the AppsFlyer params before analytics init, so it holds them
        // even when init fails.
        final AnalyticsDiagnostic diagnostic = IntegrationChecker.getModule(AnalyticsDiagnostic.class);

        final MRGSAppsFlyerParams appsFlyerParams = AppsFlyerUtils.findParams(modules, jsonConfigs);
        diagnostic.setParams(appsFlyerParams);

        final MRGServiceImpl serviceImpl = (MRGServiceImpl) service;
        final Context context = serviceImpl.getAppContext();
        // init analytics module
        final AnalyticsImpl analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
        final boolean analyticInited = analytics.init(context, params, appsFlyerParams);
        // The diagnostic's enabled state mirrors the init outcome, which is also this method's
        // return value.
        diagnostic.setEnabled(analyticInited);

        // add events payment handlers
        final AppsFlyerImpl appsFlyer = (AppsFlyerImpl) analytics.getAppsFlyer();
        // Payment receipts are forwarded only when init succeeded and payment forwarding is on;
        // the handlers are keyed by upload action names.
        if (analyticInited && appsFlyer.isForwardPaymentsEnabled()) {
            diagnostic.forwardPaymentsEnabled();
            serviceImpl.addUploadListener("BankCheckReceipt", new BillingCheckHandler());
            serviceImpl.addUploadListener("payments_catappult_add", new PaymentCheckHandler("catappult"));
        }

        // report forwarding metrics to diagnostics
        if (analyticInited && isForwardMetricsEnabled()) {
            diagnostic.forwardMetricsEnabled();
        }

        // track total session whenever the "online" upload completes
        if (analyticInited) {
            // OnlineActionListener calls onOnline on both success and failure, so the session is
            // tracked after every "online" upload attempt.
            serviceImpl.addUploadListener("online", new OnlineActionListener() {
                @Override
                public void onOnline() {
                    ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackTotalSession();
                }
            });
        }

        return analyticInited;
    }

    @Override
    public void setCustomerUserId(@NonNull String customerId) {
        ((AppsFlyerImpl) ((AnalyticsImpl) MRGSAnalytics.getInstance()).getAppsFlyer()).setCustomerUserId(customerId);
    }

    @NonNull
    @Override
    public String getAppsFlyerId() {
        return ((AppsFlyerImpl) ((AnalyticsImpl) MRGSAnalytics.getInstance()).getAppsFlyer()).getAppsFlyerId();
    }

    @Override
    public void dispatchMetricEvent(int eventId, int eventValue, int level, int objectId) {
        // When forwarding is disabled, the metric is logged and dropped before any map is built. A
        // negative eventId passes this check but is discarded later in processMetricAction.
        if (!isForwardMetricsEnabled()) {
            MRGSLog.d("Forward Metrics is disabled couldn't send metric with id: " + eventId);
            return;
        }
        MRGSMap action = new MRGSMap();
        action.put("metricId", eventId);
        action.put("value", eventValue);
        action.put("level", level);
        action.put("objectId", objectId);
        processMetricAction(action);
    }

    @Override
    public void dispatchMetricEvent(String eventCode, int eventValue, int level, int objectId) {
        // Same gate as the numeric overload. Only metricCode is set here, so processMetricAction
        // uses the code as the event name.
        if (!isForwardMetricsEnabled()) {
            MRGSLog.d("Forward Metrics is disabled couldn't send metric with metric code: " + eventCode);
            return;
        }
        MRGSMap action = new MRGSMap();
        action.put("metricCode", eventCode);
        action.put("value", eventValue);
        action.put("level", level);
        action.put("objectId", objectId);
        processMetricAction(action);
    }

    @Override
    public void logAdRevenue(@NonNull String monetizationNetwork,
                             @NonNull String mediationNetwork,
                             @NonNull String revenue,
                             double currencyAmount,
                             Map<String, String> additionalParametersMap) {
        MRGSConfig config = ConfigProvider.getInstance().getConfig();
        // Ad revenue is logged only when a config exists and enables AppsFlyer ad-revenue
        // reporting; otherwise the call does nothing.
        if (config == null || !config.isAfAdRevenueReportingEnabled()) return;

        AppsFlyerAdRevenue.INSTANCE.logAdRevenue(monetizationNetwork, mediationNetwork, revenue, currencyAmount, additionalParametersMap);
    }
}
