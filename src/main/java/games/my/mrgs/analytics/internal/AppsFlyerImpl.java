/*
 * Connects the MRGS analytics layer to the AppsFlyer SDK. init configures the SDK and picks how
 * the customer user id is set, but it does not start the SDK, and it may arm a TCF timer that
 * holds the start back. startAppsflyer is guarded by an atomic flag so its body runs at most once;
 * it applies cached consent, starts the SDK, runs any postponed session log and may send a consent
 * statistic. Consent answers arrive through onConsentCollectionChanged,
 * onCMPConsentCollectionFinished or setConsentData, are persisted in storage, and start the SDK if
 * the timer is still pending. sendEvent queues events while a customer user id is awaited and
 * otherwise adds device and user ids before logging.
 */
package games.my.mrgs.analytics.internal;

import app.device.Preconditions;

import app.brarotor.IntegrationChecker;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.appsflyer.AFLogger;
import com.appsflyer.AFPurchaseDetails;
import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerInAppPurchaseValidationCallback;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.internal.AppInfoImpl;
import games.my.mrgs.internal.bus.data.ConsentStatus;
import games.my.mrgs.tracker.EventTracker;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import storage.ExecutorUtils;
import storage.PreferenceStorage;
import storage.StringUtils;

import server.AppInfo;

import users.FindResult;

/**
 * Internal app flyer implementation
 */
final class AppsFlyerImpl extends MRGSAppsFlyer implements DeepLinkListener {

    // session time events
    private static final long TEN_MINUTES;
    /**
     * Thresholds for the cumulative session time milestones checked in trackTotalSession, all
     * expressed in seconds.
     */
    private static final long THIRTY_MINUTES;
    private static final long ONE_HOURS;
    private static final long NINETY_MINUTES;
    private static final long THREE_HOURS;

    static {
        // Converted to seconds so they compare directly with the session totals. TEN_MINUTES is
        // 600, THIRTY_MINUTES 1800, ONE_HOURS 3600, NINETY_MINUTES 5400 and THREE_HOURS 10800.
        TEN_MINUTES = TimeUnit.MINUTES.toSeconds(10);
        THIRTY_MINUTES = TimeUnit.MINUTES.toSeconds(30);
        ONE_HOURS = TimeUnit.HOURS.toSeconds(1);
        NINETY_MINUTES = TimeUnit.MINUTES.toSeconds(90);
        THREE_HOURS = TimeUnit.HOURS.toSeconds(3);
    }

    // context and params
    private Context context = null;
    /**
     * Only init assigns this field. Whether it is non-null is exactly what isEnable checks, so
     * every entry point treats null as "not initialized yet".
     */
    private MRGSAppsFlyerParams appsFlyerParams;
    /**
     * Read only inside init, where it is passed to the SDK's setCollectOaid.
     */
    private boolean needCollectOaid = false;
    // if deep link comes earlier subscription
    private DeepLinkResult ownDeepLinkResult;
    // get result data
    private FindResult<String> conversionData = FindResult.empty();
    /**
     * Like conversionData, each of these holds the latest payload of its callback. A listener that
     * registers later receives the cached values through sendConvertionDataIfNeeded.
     */
    private FindResult<String> appOpenAttribution = FindResult.empty();
    private FindResult<String> conversionDataError = FindResult.empty();
    private FindResult<String> appOpenAttributionError = FindResult.empty();
    // conversion listener
    private FindResult<MRGSAppsFlyerConversionListener> conversionListener = FindResult.empty();
    // tcf
    private volatile Runnable runningTCFTimer = null;
    /**
     * Holds a session-log action that setCustomerUserId created before the SDK started.
     * startAppsflyer takes it, nulls it and runs it with the start context, so it runs at most
     * once.
     */
    private volatile Consumer<Context> pendingLogSession = null;
    /**
     * Set to true only when the TCF timer fires. sendTCFAnalytics then adds startedByTimer and the
     * configured wait to its statistic.
     */
    private volatile boolean startedByTimerEnd = false;
    /**
     * True while init has put the SDK into waitForCustomerUserId mode. While it is true, sendEvent
     * queues events in missedEvents, and the consumer built in setCustomerUserId clears it.
     */
    private volatile boolean isStillWaitForCustomerUserId = false;
    /**
     * Set by the consent callbacks only when storage reports no TCF cache. startAppsflyer then
     * sends the consent statistic after start.
     */
    private volatile boolean needToSendTCFAnalyticsAfterStart = false;
    // handler for timers
    private final Handler handler = new Handler(Looper.getMainLooper());
    // should we do start action
    private final AtomicBoolean isAppsflyerStarted = new AtomicBoolean(false);
    // postponed events. Will be sent after CustomerUserId will be set
    private final List<Pair<String, Map<String, Object>>> missedEvents = Collections.synchronizedList(new ArrayList<Pair<String, Map<String, Object>>>());
    // calls AppsFlyer functions
    private final AppsFlyerKt kt = new AppsFlyerKt();
    // internal conversion listener
    private final AppsFlyerConversionListener conversionListenerProxy = new AppsFlyerConversionListener() {

        // Records the raw map as a stat, turns it into JSON through MRGSMap and caches the result.
        // It also forwards the JSON to the listener if one is registered.
        @Override
        public void onConversionDataSuccess(Map<String, Object> data) {
            EventTracker.getInstance().trackStat("mrgs_af_conversion_data_success", data);
            MRGSMap prettyData = new MRGSMap();
            prettyData.putAll(data);
            AppsFlyerImpl.this.conversionData = FindResult.ofNullable(prettyData.asJsonString());
            // The presence check on the data is needed because ofNullable yields an empty result
            // when asJsonString returns null, and then nothing is forwarded.
            if (AppsFlyerImpl.this.conversionListener.isPresent() && AppsFlyerImpl.this.conversionData.isPresent()) {
                AppsFlyerImpl.this.conversionListener.get().onConversionDataSuccess(AppsFlyerImpl.this.conversionData.get());
            }
        }

        @Override
        public void onConversionDataFail(String errorMessage) {
            // Wraps the error text in a one-entry map so it can be recorded as a stat before it is
            // cached and forwarded.
            Map<String, String> statData = new HashMap<>();
            statData.put("conversionDataFail", errorMessage);
            EventTracker.getInstance().trackStat("mrgs_af_conversion_data_fail", statData);
            AppsFlyerImpl.this.conversionDataError = FindResult.ofNullable(errorMessage);
            if (AppsFlyerImpl.this.conversionListener.isPresent() && AppsFlyerImpl.this.conversionDataError.isPresent()) {
                AppsFlyerImpl.this.conversionListener.get().onConversionDataFail(AppsFlyerImpl.this.conversionDataError.get());
            }
        }

        @Override
        public void onAppOpenAttribution(Map<String, String> data) {
            // Unlike the conversion callbacks, this path records no stat; it only caches the JSON
            // and forwards it.
            MRGSMap prettyData = new MRGSMap();
            prettyData.putAll(data);
            AppsFlyerImpl.this.appOpenAttribution = FindResult.ofNullable(prettyData.asJsonString());
            if (AppsFlyerImpl.this.conversionListener.isPresent() && AppsFlyerImpl.this.appOpenAttribution.isPresent()) {
                AppsFlyerImpl.this.conversionListener.get().onAppOpenAttribution(AppsFlyerImpl.this.appOpenAttribution.get());
            }
        }

        @Override
        public void onAttributionFailure(String errorMessage) {
            // A null message leaves the cache empty, and then the listener is not called.
            AppsFlyerImpl.this.appOpenAttributionError = FindResult.ofNullable(errorMessage);
            if (AppsFlyerImpl.this.conversionListener.isPresent() && AppsFlyerImpl.this.appOpenAttributionError.isPresent()) {
                AppsFlyerImpl.this.conversionListener.get().onAttributionFailure(AppsFlyerImpl.this.appOpenAttributionError.get());
            }
        }
    };
    // persistent storage
    private final Storage storage = new Storage(MRGService.getAppContext());

    // track session time
    private void checkSendSessionTimeEnabled() {
        // Enables milestone reporting only when both the stored session total and the last
        // reported time are zero. The flag is persisted, and nothing in this class turns it back
        // off, so once set it stays on.
        if (loadTotalSessionTime() == 0 && getLastReportedTime() == 0) {
            setSendSessionTimeEnabled();
        }
    }

    //Debug util
    private void debug(String message) {
        // Logs only after init has supplied params that are debuggable; before that, every debug
        // message is dropped.
        if (appsFlyerParams != null && appsFlyerParams.isDebuggable()) {
            Log.d(TAG, message);
        }
    }

    @NonNull
    private AnalyticsDiagnostic diagnostic() {
        // Looked up on each call instead of being stored in a field.
        return IntegrationChecker.getModule(AnalyticsDiagnostic.class);
    }

    private long getLastReportedTime() {
        // The value is in seconds, the same unit that trackTotalSession writes through
        // setLastReportedTime.
        return MRGSUtils.getLong("mrgs.analytics.last_reported_total_session_time", 0L);
    }

    private boolean isSendSessionTimeEnabled() {
        return PreferenceStorage
                .getPreferences("mrgservice.comon.analytics_shared_preferences")
                .getBoolean("allow_send_session_time_to_user", false);
    }

    private long loadTotalSessionTime() {
        return MRGSUtils.getInt("allSessionKey", 0);
    }

    /**
     * Treats a missing answer as automatic TCF, so the SDK reads the consent strings itself. The
     * timer and the TIMEOUT status both arrive here.
     */
    private void readTCFWithoutAnswer() {
        MRGSLog.d(TAG + " No consent answer yet, AppsFlyer reads the TCF strings itself");
        onCMPConsentCollectionFinished();
    }

    private void resendMissedEvents() {
        // Returning early avoids scheduling an empty background task.
        if (missedEvents.isEmpty()) {
            MRGSLog.d(TAG + "#resendMissedEvents skipped, cause: no missed events.");
            return;
        }
        ExecutorUtils.execute(() -> {
            MRGSLog.d(TAG + "#resendMissedEvents, missed events (count): " + missedEvents.size());
            // Sending is done in a separate thread, so the list is copied before.
            List<Pair<String, Map<String, Object>>> missedEventsBuffer = new ArrayList<>(missedEvents);
            // Each event goes back through sendEvent. The flag that queues events was cleared
            // before this runs, so the events are now enriched and logged instead of being queued
            // again.
            for (Pair<String, Map<String, Object>> missedEvent : missedEventsBuffer) {
                sendEvent(missedEvent.first, missedEvent.second);
            }
            // The list is cleared only after every buffered event has been handed to sendEvent.
            missedEvents.clear();
        });
    }

    // if apps flyer already initialized, setup current listener
    private void sendConvertionDataIfNeeded(MRGSAppsFlyerConversionListener listener) {
        // Replays each cached result that is present. If both a success and a failure were cached,
        // the listener receives both.
        if (listener != null) {
            if (conversionData.isPresent()) {
                listener.onConversionDataSuccess(conversionData.get());
            }
            if (conversionDataError.isPresent()) {
                listener.onConversionDataFail(conversionDataError.get());
            }
            if (appOpenAttribution.isPresent()) {
                listener.onAppOpenAttribution(appOpenAttribution.get());
            }
            if (appOpenAttributionError.isPresent()) {
                listener.onAttributionFailure(appOpenAttributionError.get());
            }
        }
    }

    // add data to request
    private void sendEnrichedEvent(@NonNull final String eventName, final Map<String, Object> data) {
        // The event is logged only inside the device-id callback, so logEvent waits for the id.
        // The caller's map is copied, and null data yields a map that holds just the added keys.
        MRGSDevice.getInstance().getOpenUDID(deviceId -> {
            Map<String, Object> extraData = data != null ? new HashMap<>(data) : new HashMap<>();
            extraData.put("sender", "client");
            extraData.put("mrgs_device_id", deviceId);
            String currentId = MRGSUsers.getInstance().getCurrentUserId();
            // The MRGS user id is added only when it is neither null nor empty; the device id is
            // always added.
            if (StringUtils.isNotEmpty(currentId)) {
                extraData.put("mrgs_user_id", currentId);
            }
            AppsFlyerLib.getInstance().logEvent(context, eventName, extraData);
        });
    }

    // send tcf params
    private void sendTCFAnalytics() {
        // This statistic is sent only when a TCF wait is configured and storage holds a TCF type.
        if (appsFlyerParams.getWaitForTCF() <= 0) {
            return;
        }
        TCFType tcfType = storage.readTCFType();
        if (tcfType == null) {
            return;
        }
        Map<String, Object> data = new HashMap<>();
        if (startedByTimerEnd) {
            data.put("startedByTimer", "true");
            data.put("waitForTCF", appsFlyerParams.getWaitForTCF());
        }
        // For AUTOMATIC the raw TCF string is sent. For MANUAL the four consent fields are sent,
        // with null values replaced by an empty string, and a missing consent is treated as a
        // non-GDPR consent.
        if (tcfType == TCFType.AUTOMATIC) {
            data.put("tcfString", MRGSUtils.getTcfString(context));
        } else if (tcfType == TCFType.MANUAL) {
            AppsFlyerConsent consent = storage.readConsent();
            if (consent == null) {
                consent = new AppsFlyerConsent(false);
            }
            Object isUserSubjectToGDPR = consent.isUserSubjectToGDPR();
            Object dataUsage = consent.getHasConsentForDataUsage();
            Object adsPersonalization = consent.getHasConsentForAdsPersonalization();
            Object adStorage = consent.getHasConsentForAdStorage();
            data.put("isUserSubjectToGDPR", isUserSubjectToGDPR == null ? "" : isUserSubjectToGDPR);
            data.put("dataUsage", dataUsage == null ? "" : dataUsage);
            data.put("adsPersonalization", adsPersonalization == null ? "" : adsPersonalization);
            data.put("adStorage", adStorage == null ? "" : adStorage);
        }
        // The same map goes both to EventTracker and through sendEvent, so the AppsFlyer copy is
        // queued if a customer user id is still awaited.
        EventTracker.getInstance().trackStat("mrgs_dma_start", data);
        sendEvent("mrgs_dma_start", data);
    }

    // set consent on initialization step
    private void setConsentFromCacheIfExist() {
        // With no cached TCF type, the SDK's consent settings are left unchanged.
        TCFType tcfType = storage.readTCFType();
        if (tcfType == null) {
            return;
        }
        if (tcfType == TCFType.AUTOMATIC) {
            MRGSLog.d(TAG + " Set automatic TCF consent from cache");
            AppsFlyerLib.getInstance().enableTCFDataCollection(true);
        } else if (tcfType == TCFType.MANUAL) {
            AppsFlyerConsent consentFromCache = storage.readConsent();
            if (consentFromCache == null) {
                MRGSLog.d(TAG + " Cached consent is null, set consent as nonGDPR");
                consentFromCache = new AppsFlyerConsent(false);
            }
            MRGSLog.d(TAG + " Set manual TCF consent: " + consentFromCache);
            AppsFlyerLib.getInstance().setConsentData(consentFromCache);
        }
    }

    private void setLastReportedTime(long lastReportedTime) {
        MRGSUtils.putLong("mrgs.analytics.last_reported_total_session_time", lastReportedTime);
    }

    private void setSendSessionTimeEnabled() {
        PreferenceStorage
                .getPreferences("mrgservice.comon.analytics_shared_preferences")
                .edit().putBoolean("allow_send_session_time_to_user", true)
                .apply();
    }

    // start apps flyer
    private void startAppsflyer(@NonNull Context contextToStart) {
        // Before init nothing is started, and the atomic flag stays false so a later call can
        // still start the SDK.
        if (!isEnable()) {
            return;
        }
        // start apps flyer
        if (isAppsflyerStarted.compareAndSet(false, true)) {
            // update consent info
            if (appsFlyerParams.getWaitForTCF() > 0) {
                // Cached consent is applied before start, so the very first start request already
                // carries it.
                setConsentFromCacheIfExist();
            }
            // prefer the current activity as context
            if (!(contextToStart instanceof Activity)) {
                // A non-activity context is swapped for the current activity when one exists;
                // otherwise the given context is used as is.
                Activity currentActivity = MRGService.getInstance().getCurrentActivity();
                if (currentActivity != null) {
                    contextToStart = currentActivity;
                }
            }
            MRGSLog.d(TAG + " AppsFlyer is started: " + contextToStart);
            diagnostic().start();
            // The request listener only logs the outcome and reports it to diagnostics; a failure
            // does not reset the started flag.
            AppsFlyerLib.getInstance().start(contextToStart, appsFlyerParams.getDevKey(), new AppsFlyerRequestListener() {
                @Override public void onSuccess() {
                    MRGSLog.d(TAG + " AppsFlyer start request success.");
                    diagnostic().appsFlyerStartSuccess();
                }
                @Override public void onError(int i, @NonNull String error) {
                    error = "AppsFlyer start request fail, errorCode: " + i + " - " + error;
                    MRGSLog.d(TAG + " " + error);
                    diagnostic().appsFlyerStartWithError(i, error);
                }
            });
            // update user info
            Consumer<Context> callLogSession = pendingLogSession;
            // The volatile field is read once into a local variable, and the session log runs
            // after start, so setCustomerIdAndLogSession reaches an SDK that has already started.
            if (callLogSession != null) {
                pendingLogSession = null;
                callLogSession.accept(contextToStart);
            }
            // send TCF
            if (needToSendTCFAnalyticsAfterStart) {
                // This flag is set only by the consent callbacks, so the statistic is sent only if
                // an answer arrived while no TCF cache existed.
                sendTCFAnalytics();
            }
        }
    }

    // Starts apps flyer when the TCF wait timeout expires
    private void startTCFTimer(long timeout) {
        // The timeout is given in seconds; for example, 5 becomes a 5000 ms delay on the main
        // looper. Calling stopTCFTimer first keeps at most one timer pending.
        MRGSLog.d(TAG + " TCF timer started");
        stopTCFTimer();
        // A non-null runningTCFTimer means "waiting for consent", and start,
        // onCMPConsentCollectionFinished and setConsentData all check it. When the timer fires,
        // readTCFWithoutAnswer still sees the field set, so onCMPConsentCollectionFinished stops
        // the timer and starts the SDK.
        Runnable timer = runningTCFTimer = () -> {
            MRGSLog.d(TAG + " TCF timer ended");
            startedByTimerEnd = true;
            readTCFWithoutAnswer();
        };
        handler.postDelayed(timer, timeout * 1000L);
        diagnostic().setWaitingForTCF(true);
    }

    private void stopTCFTimer() {
        // Reading the volatile field once keeps the removal and the null check on the same
        // runnable. When no timer is pending, this does nothing.
        Runnable timer = runningTCFTimer;
        if (timer != null) {
            handler.removeCallbacks(timer);
            runningTCFTimer = null;
            diagnostic().setWaitingForTCF(false);
            MRGSLog.d(TAG + " TCF timer stopped");
        }
    }

    @Override
    @NonNull
    public String getAppsFlyerId() {
        // Returns an empty string when the SDK is not enabled or returns no id, so the result is
        // never null.
        if (isEnable()) {
            String id = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
            if (id != null) {
                return id;
            }
        } else {
            MRGSLog.d("MRGSAppsFlyer cannot get AppsFlyerID cause: MRGSAppsFlyer is disabled by config");
        }
        return "";
    }

    @Override
    @NonNull
    public String getCustomerUserId() {
        String customerUserId = null;
        if (isEnable()) {
            // Reads the customer user id back from the SDK's stored properties instead of from a
            // field here.
            customerUserId = AppsFlyerProperties.getInstance().getString("AppUserId");
        } else {
            MRGSLog.d("MRGSAppsFlyer cannot getCustomerUserId: MRGSAppsFlyer is disabled by config");
        }
        return customerUserId != null ? customerUserId : "";
    }

    // initialization method. Groups all actions to start after config read
    void init(@NonNull final Context context, @NonNull final MRGSAppsFlyerParams params, final boolean anonymize_user) {
        // Setting these first makes isEnable true and lets debug log during the rest of init.
        this.context = context;
        this.appsFlyerParams = params;

        debug("init");
        // unify
        AppsFlyerLib.getInstance().setHost("", "appsflyersdk.com");

        // read build data
        final String devKey = params.getDevKey();
        // Runs before any session tracking, so the persisted enable flag is settled by the time
        // trackTotalSession reads it.
        checkSendSessionTimeEnabled();

        // anonymize user if requested
        AppsFlyerLib.getInstance().anonymizeUser(anonymize_user);

        // init
        AppsFlyerLib.getInstance().init(devKey, conversionListenerProxy, context.getApplicationContext());
        // Marks init in diagnostics right after the SDK's own init call; start is reported
        // separately in startAppsflyer.
        diagnostic().initialized();
        if (params.isDebuggable()) {
            AppsFlyerLib.getInstance().setDebugLog(true);
            AppsFlyerLib.getInstance().setLogLevel(AFLogger.LogLevel.DEBUG);
        }

        // OAID
        AppsFlyerLib.getInstance().setCollectOaid(needCollectOaid);
        // AppInvite One Link
        String appInviteOneLink = params.getAppInviteOneLink();
        if (StringUtils.isNotEmpty(appInviteOneLink)) {
            MRGSLog.d("MRGSAppsFlyer setAppInviteOneLink: " + appInviteOneLink);
            AppsFlyerLib.getInstance().setAppInviteOneLink(appInviteOneLink);
        }
        // Set user id if it's provided or wait until it's set manually
        if (isMRGSUserIdEnabled) {
            // Outside device-id mode, a non-null current MRGS user id is set at once. Otherwise,
            // wait mode is entered only if it is configured. Device-id mode sets the id
            // asynchronously once the device id arrives.
            if (!params.shouldUseDeviceIdAsUserId()) {
                String customerUserId = MRGSUsers.getInstance().getCurrentUserId();
                if (customerUserId != null) {
                    AppsFlyerLib.getInstance().setCustomerUserId(customerUserId);
                }
                else if (params.getWaitForCustomerUserIdEnabled()) {
                    MRGSLog.d("MRGSAppsFlyer wait customer user Id enabled");
                    isStillWaitForCustomerUserId = true;
                    diagnostic().setWaitingForCustomerUserId(true);
                    AppsFlyerLib.getInstance().waitForCustomerUserId(true);
                }
            } else {
                MRGSDevice.getInstance().getOpenUDID(deviceId -> {
                    AppsFlyerLib.getInstance().setCustomerUserId(deviceId);
                    MRGSLog.d("MRGSAppsFlyer.init setCustomerUserId: " + deviceId);
                });
            }
        }
        // Registering this instance means deep links that arrive before an outside listener
        // subscribes are kept in ownDeepLinkResult.
        if (params.isUnifiedDeepLinkingEnabled()) {
            setDeepLinkListener(this);
        }
        // tcf timer
        if (params.getWaitForTCF() > 0) {
            // With TCF cached, no timer is armed, and startAppsflyer applies the cached consent
            // instead.
            if (!storage.hasTctCache()) {
                startTCFTimer(params.getWaitForTCF());
            }
        }
        // consents
        kt.setOnConsentCollectionChangedListener(this::onConsentCollectionChanged);
        kt.initialize(context, params);
    }

    // check initialization
    boolean isEnable() {
        // The only definition of "enabled" used across this class.
        return appsFlyerParams != null;
    }

    boolean isForwardMetricsEnabled() {
        return appsFlyerParams != null && appsFlyerParams.isForwardMetricsEnabled();
    }

    boolean isForwardPaymentsEnabled() {
        return appsFlyerParams != null && appsFlyerParams.isForwardPaymentsEnabled();
    }

    boolean isStartedWithConsentTracking() {
        // Relies on start having happened, which already needs params, before the params are read.
        return isAppsflyerStarted.get() && appsFlyerParams.getWaitForTCF() > 0;
    }

    // Cmp consent collection consent callback
    @Override
    public void onCMPConsentCollectionFinished() {
        // AUTOMATIC is persisted even before init, so a later start picks it up. The SDK is
        // started from here only if the TCF timer is still pending.
        MRGSLog.d(TAG + " Setting automatic TCF");
        if (!storage.hasTctCache()) {
            needToSendTCFAnalyticsAfterStart = true;
        }
        storage.write(TCFType.AUTOMATIC);
        if (!isEnable()) {
            MRGSLog.d(TAG + " MRGSAnalytics wasn't initialized yet.");
            return;
        }
        if (runningTCFTimer != null) {
            MRGSLog.d(TAG + " Start AppsFlyer from automatic TCF");
            stopTCFTimer();
            startAppsflyer(context);
        }
    }

    void onConsentCollectionChanged(@NonNull ConsentStatus status) {
        MRGSLog.d(TAG + "#onConsentCollectionChanged: " + status);
        // FINISHED means automatic TCF; NOT_TCF_COUNTRY means non-GDPR consent; AGE_RESTRICTED
        // means GDPR consent with both values false. TIMEOUT falls back to automatic TCF only when
        // nothing is cached.
        if (status == ConsentStatus.FINISHED) {
            onCMPConsentCollectionFinished();
        } else if (status == ConsentStatus.NOT_TCF_COUNTRY) {
            setConsentData(AppsFlyerConsent.forNonGDPRUser());
        } else if (status == ConsentStatus.TIMEOUT) {
            if (!storage.hasTctCache()) {
                readTCFWithoutAnswer();
            }
        } else if (status == ConsentStatus.AGE_RESTRICTED) {
            setConsentData(AppsFlyerConsent.forGDPRUser(false, false));
        } else {
            MRGSLog.warning(TAG + " onConsentCollectionChanged unknown status: " + status);
        }
    }

    // deep link listener
    @Override
    public void onDeepLinking(@NonNull DeepLinkResult result) {
        // Keeps the result so setDeepLinkListener can hand it to a listener that subscribes later.
        ownDeepLinkResult = result;
        MRGSLog.vp("DeepLink set own result");
    }

    // events
    @Override
    public void sendEvent(@NonNull String eventName, String json) {
        if (isEnable()) {
            // The JSON text is turned into a map and routed through the map overload, so queuing
            // and enrichment apply to it as well.
            sendEvent(eventName, MRGSJson.mapWithString(json));
        }
    }

    // purchase sending
    void sendPurchase(@NonNull String purchaseId,
                      @NonNull String offerId,
                      @NonNull String currency,
                      int crystals,
                      double price) {
        // The currency is set on the SDK before the af_purchase event is logged. The TreeMap keeps
        // the keys in sorted order.
        if (isEnable()) {
            debug("sendPurchase: " + price + " " + currency);
            Map<String, Object> map = new TreeMap<>();
            map.put("af_content_id", purchaseId);
            map.put("af_order_id", offerId);
            map.put("af_currency", currency);
            map.put("af_quantity", crystals);
            map.put("af_revenue", price);
            AppsFlyerLib.getInstance().setCurrencyCode(currency);
            sendEvent("af_purchase", map);
        }
    }

    // oaid. Changes collect oaid field, if not started will take effect
    // after start but before sending events.
    void setCollectOaid(boolean collectOaid) {
        // Only stored here; the SDK receives the value in init.
        this.needCollectOaid = collectOaid;
    }

    // consent callback for non cmp integration
    @Override
    public void setConsentData(@NonNull AppsFlyerConsent consent) {
        // The consent is persisted even before init, and the flag to send the statistic is set
        // only if storage reports no TCF cache.
        Preconditions.requireNonNull(consent, "AppsFlyerConsent cannot be null.");
        MRGSLog.d(TAG + " consent was set: " + consent);
        if (!storage.hasTctCache()) {
            needToSendTCFAnalyticsAfterStart = true;
        }
        storage.write(TCFType.MANUAL, consent);
        if (!isEnable()) {
            MRGSLog.d(TAG + " MRGSAnalytics wasn't initialized yet.");
            return;
        }
        // An SDK that is already running gets the new consent immediately, but only if it was
        // started with a TCF wait. A pending timer instead causes a start, which applies the
        // consent from cache.
        if (isStartedWithConsentTracking()) {
            AppsFlyerLib.getInstance().setConsentData(consent);
            MRGSLog.d(TAG + " Applied consent to the started AppsFlyer");
        }

        if (runningTCFTimer != null) {
            MRGSLog.d(TAG + "Start apps flyer from set consent");
            stopTCFTimer();
            startAppsflyer(context);
        }
    }

    // setters for different data
    @Override
    public void setConversionListener(@NonNull MRGSAppsFlyerConversionListener conversionListener) {
        // Replays results that arrived before this listener was set.
        this.conversionListener = FindResult.of(conversionListener);
        sendConvertionDataIfNeeded(conversionListener);
    }

    public void setCustomerUserId(@NonNull String customerUserId) {
        MRGSLog.function();
        // Ignored before init, when MRGS user ids are disabled, or in device-id mode, because init
        // already handles those cases.
        if (!isEnable() || !isMRGSUserIdEnabled || appsFlyerParams.shouldUseDeviceIdAsUserId()) {
            return;
        }
        if (isStillWaitForCustomerUserId) {
            // Clears the waiting flag before resendMissedEvents, so the queued events go straight
            // to the SDK.
            final Consumer<Context> logSession = context -> {
                isStillWaitForCustomerUserId = false;
                diagnostic().setWaitingForCustomerUserId(false);
                MRGSLog.d(TAG + "#setCustomerIdAndLogSession: " + customerUserId);
                AppsFlyerLib.getInstance().setCustomerIdAndLogSession(customerUserId, context);
                resendMissedEvents();
            };
            // If the SDK has started, the session is logged now with the app context. If not, the
            // action waits for startAppsflyer, and a later call replaces it, so the last id wins.
            if (isAppsflyerStarted.get()) {
                logSession.accept(MRGService.getAppContext());
            } else {
                MRGSLog.d(TAG + "#setCustomerIdAndLogSession - 'postponed' and will be called later");
                pendingLogSession = logSession;
            }
        } else {
            MRGSLog.d(TAG + "#setCustomerUserId: " + customerUserId);
            AppsFlyerLib.getInstance().setCustomerUserId(customerUserId);
        }
    }

    @Override
    public void setDeepLinkListener(DeepLinkListener listener) {
        // subscribe
        AppsFlyerLib.getInstance().subscribeForDeepLink(listener);
        // Hands over a result that arrived before subscription exactly once, then clears it.
        DeepLinkResult result = ownDeepLinkResult;
        if (result != null) {
            listener.onDeepLinking(result);
            ownDeepLinkResult = null;
        }
    }

    // user can start af manually
    void start(@NonNull Activity activity) {
        // A manual start is refused while the TCF timer is pending; a consent answer or the timer
        // firing starts the SDK instead.
        if (!isEnable() || runningTCFTimer != null) {
            return;
        }
        startAppsflyer(activity);
    }

    // Track total session time.
    void trackTotalSession() {
        // Sends each milestone that the total has reached and the last report had not. For
        // example, a total of 2000 s with 700 s last reported sends only the 30-minute event, and
        // several milestones crossed in one call each send an event.
        if (!isEnable()) {
            MRGSLog.d("MRGSAppsFlyer track total session skipped, case: MRGSAnalytics wasn't initialised.");
            return;
        }
        if (!isSendSessionTimeEnabled()) {
            MRGSLog.d("MRGSAppsFlyer sending session time is disabled.");
            return;
        }

        // The cast depends on AppInfo.getInstance returning the AppInfoImpl implementation.
        AppInfoImpl appInfo = (AppInfoImpl) AppInfo.getInstance();
        long totalSessionTime = appInfo.getAllSessionTime();
        long lastReportedTime = getLastReportedTime();

        MRGSLog.d(String.format(Locale.ENGLISH, "Received cumulative session time AppsFlyer - %d min. Last reported - %d min.",
                totalSessionTime / 60, lastReportedTime / 60));

        if (totalSessionTime >= TEN_MINUTES && lastReportedTime < TEN_MINUTES) {
            // The cast picks the map overload, and sendEnrichedEvent turns null data into a map
            // holding only the ids.
            sendEvent("mrgs_cumulative_session_time_10min", (Map) null);
        }
        if (totalSessionTime >= THIRTY_MINUTES && lastReportedTime < THIRTY_MINUTES) {
            sendEvent("mrgs_cumulative_session_time_30min", (Map) null);
        }
        if (totalSessionTime >= ONE_HOURS && lastReportedTime < ONE_HOURS) {
            sendEvent("mrgs_cumulative_session_time_60min", (Map) null);
        }
        if (totalSessionTime >= NINETY_MINUTES && lastReportedTime < NINETY_MINUTES) {
            sendEvent("mrgs_cumulative_session_time_90min", (Map) null);
        }
        if (totalSessionTime >= THREE_HOURS && lastReportedTime < THREE_HOURS) {
            sendEvent("mrgs_cumulative_session_time_180min", (Map) null);
        }
        // The total is stored even when no event was sent, so each milestone fires at most once.
        setLastReportedTime(totalSessionTime);
    }

    @Override
    public void validateAndLogInAppPurchase(@NonNull AFPurchaseDetails details) {
        // Each overload passes null for any argument it lacks and forwards the rest to kt.
        kt.validateAndLogInAppPurchase(details, null, null);
    }

    @Override
    public void validateAndLogInAppPurchase(@NonNull AFPurchaseDetails details, Map<String, String> additionalParameters) {
        kt.validateAndLogInAppPurchase(details, additionalParameters, null);
    }

    @Override
    public void validateAndLogInAppPurchase(@NonNull AFPurchaseDetails details, AppsFlyerInAppPurchaseValidationCallback callback) {
        kt.validateAndLogInAppPurchase(details, null, callback);
    }

    @Override
    public void validateAndLogInAppPurchase(@NonNull AFPurchaseDetails details, Map<String, String> additionalParameters, AppsFlyerInAppPurchaseValidationCallback callback) {
        kt.validateAndLogInAppPurchase(details, additionalParameters, callback);
    }

    @Override
    public void sendEvent(@NonNull String eventName, Map eventData) {
        // The map is accepted raw and cast to a String-to-Object map when it is queued.
        if (!isEnable()) {
            debug("sendEvent skipped, cause: AF isn't initialized yet - " + eventName + " = " + eventData);
            return;
        }
        if (isStillWaitForCustomerUserId) {
            MRGSLog.d(TAG + "#sendEvent postponed, cause waitForCustomerUserId mode is active.");
            MRGSLog.d(TAG + "#sendEvent cache event - " + eventName + " = " + eventData);
            // A queued event keeps the caller's map object, so it is resent later with whatever
            // that map holds at that time.
            missedEvents.add(new Pair<>(eventName, (Map<String, Object>) eventData));
        } else {
            debug("sendEvent " + eventName + " = " + eventData);
            sendEnrichedEvent(eventName, eventData);
        }
    }
}
