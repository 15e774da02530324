/*
 * Implements the service singleton. A one-time initialize sets up identifiers, logging, the store
 * manager, transfer manager, upload queue, config listening, purchase tracking and lifecycle
 * callbacks. After that, lifecycle events from LifecycleMonitor are forwarded to ActivityHandler,
 * StoreManager, MRGSTransferManager and UploadQueue. Server responses come back through
 * uploadFinished and uploadFailed, which read the action name and pass the result to listeners
 * registered for that action. They also update server time and debug flags, and post server data
 * and promo banners to a main-looper Handler that calls the delegate. Static entry points cast
 * MRGService.getInstance() to this class, so that instance must be of this type.
 */
package games.my.mrgs.internal;

import bid.StartParams;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.DeviceUtils;
import app.device.Preconditions;
import app.brarotor.IntegrationChecker;
import app.brarotor.IntegrationCheckResult;
import app.tornerio.config.ConfigManager;
import app.tornerio.config.ConfigProvider;
import app.tornerio.config.MRGSConfig;
import games.my.mrgs.MRGSBroadcastReceiver;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGSServerData.MRGSServerDataDelegate;
import games.my.mrgs.MRGSUtils;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.MainThreadHolder;
import games.my.mrgs.internal.diagnostics.DiagnosticsMonitor;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;
import games.my.mrgs.internal.identifier.AndroidIdentifierManager;
import games.my.mrgs.internal.identifier.HuaweiIdentifierManager;
import games.my.mrgs.internal.identifier.OpenUdidManager;
import games.my.mrgs.internal.lifecycle.LifecycleMonitor;
import games.my.mrgs.internal.logger.MRGSFileLogger;
import games.my.mrgs.internal.logger.LogStorage;
import games.my.mrgs.internal.payautotracker.InAppPurchaseTracker;
import games.my.mrgs.internal.store.CountryStoreProvider;
import games.my.mrgs.internal.store.StoreManager;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.tracker.EventTracker;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;
import init.InitTracker;
import mrgs.metrics.MetricsManager;
import server.AppInfo;
import api.AnalyticsApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import storage.StringUtils;

/**
 * Acts as the single upload callback given to MRGSTransferManager and as a config listener,
 * routing each event onward to per-action listeners, ActivityHandler or the purchase tracker.
 */
public final class MRGServiceImpl extends MRGService implements MRGSTransferManager.UploadCallback, ConfigProvider.ConfigListener {

    /**
     * Keeps an Application as is and replaces any other Context, such as an Activity, with its
     * application context. A null value is logged and ignored, leaving the previous context in
     * place.
     */
    public static void setAppContext(Context value) {
        if (value == null) {
            MRGSLog.error("setAppContext value is null!!!");
            return;
        }

        MRGServiceImpl mrgService = (MRGServiceImpl) MRGService.getInstance();
        if (value instanceof Application) {
            mrgService.appContext = value;
        } else {
            mrgService.appContext = value.getApplicationContext();
        }
    }

    /**
     * see {@link MRGService#service(Context, MRGServiceParams, List, MRGSServerDataDelegate)}
     */
    public static synchronized void service(@NonNull Context context,
                                            @NonNull MRGServiceParams params,
                                            @Nullable List modulesParams,
                                            @Nullable MRGSServerDataDelegate delegate) {
        // Only context and params are required; modulesParams and delegate may be null.
        Preconditions.requireNonNull(context, "context cannot be null");
        Preconditions.requireNonNull(params, "MRGServiceParams cannot be null");

        // The static method locks the class and initialize locks the instance, so concurrent calls
        // run one after another and only the first does any work.
        MRGServiceImpl impl = (MRGServiceImpl) MRGService.getInstance();
        impl.initialize(context, params, modulesParams, delegate);
    }

    /**
     * Reads params from the XML config through StartParams and passes an empty module
     * list. An empty appId or appSecret fails before any loading. An unreadable config throws
     * IllegalArgumentException.
     */
    @SuppressWarnings("unused")
    public static void service(Context context, String appId, String appSecret, MRGSServerDataDelegate delegate) {
        Preconditions.requireNonNull(context, "context cannot be null");
        Preconditions.requireNotEmpty(appId, "MRGS appId cannot be null or empty");
        Preconditions.requireNotEmpty(appSecret, "MRGS appSecret cannot be null or empty");

        StartParams impl = StartParams.getInstance();
        if (impl.loadFromXml(context, appId, appSecret)) {
            // Params read from XML go through the same overload, so the once-only guard in
            // initialize applies to both entry points.
            service(context, impl.getParams(), Collections.EMPTY_LIST, delegate);
        } else {
            throw new IllegalArgumentException("" +
                    "Couldn't read MRGService.xml config! \n" +
                    "Make sure you put your xml config in root assets folder or use MRGService.service(Context, MRGServiceParams, List<MRGSModuleParams>, MRGSServerDataDelegate); to initialise MRGService through code. \n" +
                    "Learn more: https://sdk-docs.example/Doc/ru/install/android/#2-");
        }
    }

    /**
     * Null until setAppContext or initialize runs; sendReferralParams checks it and returns false
     * while it is null.
     */
    private Context appContext;
    /**
     * Copied from params in applyParams; uploadFinished can only switch it on, by OR-ing in a
     * server "isTest" of "1".
     */
    private boolean debuggable = false;
    private boolean testDevice = false;
    private boolean crashReportEnabled = false;
    private boolean initialized = false;
    private final ApiEndpoints hostConfig = new ApiEndpoints();
    /**
     * Set before any other work, so a second call returns early even if the first one threw
     * partway through (for example from checkVersion).
     */
    private boolean initStarted = false;
    /**
     * When non-empty, trackVendorSource uses it instead of looking the source up in the vendor
     * app.
     */
    private String utmSource = null;
    private final ActivityHandler activityHandler = new ActivityHandler();
    /**
     * Guarded by its own monitor, not by the instance lock.
     */
    private final List<ActivityResultListener> activityResultListeners = new ArrayList<>();
    /**
     * Keyed by the action name taken from server responses; every access goes through synchronized
     * instance methods.
     */
    private final Map<String, List<MRGSTransferManager.UploadCallback>> uploadListenersByAction = new HashMap<>();
    /**
     * Stays true until the first background login of a returning user in this process;
     * compareAndSet lets only one task see true.
     */
    private final AtomicBoolean firstLaunch = new AtomicBoolean(true);
    /**
     * Null before initialize, so getServerTime returns 0 until then.
     */
    private ServerTimeDelta serverClock;

    private synchronized void initialize(@NonNull Context context,
                                         @NonNull MRGServiceParams mainParams,
                                         @Nullable List modulesParams,
                                         @Nullable MRGSServerDataDelegate delegate) {

        // A repeated call only logs and marks the integration checker; the params and delegate of
        // that call are ignored.
        if (initStarted) {
            MRGSLog.warning("MRGService initialization method was called more than once!");
            IntegrationChecker.getInstance().markInitCalledTwice();
            return;
        }
        initStarted = true;

        DiagnosticsMonitor diagnostics = SelfDiagnostics.monitor;
        diagnostics.startCoreInitCheck();

        long startInitializeTime = System.currentTimeMillis();
        MRGSLog.function();
        IntegrationChecker.getInstance().setBundleId(context.getPackageName());
        IntegrationChecker.getInstance().markInitStarted();
        MRGSLog.d(String.format("MRGS Initialization (%s:%s)", "6.38.4", Integer.valueOf(11443)));

        // Replaces any context set earlier by setAppContext with this call's application context.
        appContext = context.getApplicationContext();
        serverDataDelegate = delegate;
        fileLogger = MRGSFileLogger.getInstance(appContext);
        storeManager = new StoreManager(appContext);
        serverClock = ServerTimeDelta.getInstance(appContext);
        // Service log output goes to the same file logger that the transfer manager gets below.
        ServiceLogger.getInstance().setLogSink(fileLogger);

        AppInfoImpl applicationInfo = (AppInfoImpl) AppInfo.getInstance();
        applicationInfo.setAppId(mainParams.getAppId());
        applicationInfo.setAppKey(mainParams.getAppSecret());

        // StartParams becomes the shared source of params read later by activityHandler.init and
        // checkIntegration.
        StartParams impl = StartParams.getInstance();
        impl.setParams(mainParams.copy());
        impl.setModules(modulesParams);
        impl.setContext(appContext);

        applyParams(mainParams);

        MRGSPlatform platform = mainParams.getPlatform();
        // One anonymization flag blocks Android ID use in DeviceUtils and in every identifier
        // manager, and all of them get the same platform.
        boolean anonymize = mainParams.isUserAnonymizationEnabled();
        DeviceUtils.androidIdBlocked = anonymize;
        HuaweiIdentifierManager.init(platform, anonymize);
        AndroidIdentifierManager.init(platform, anonymize);
        OpenUdidManager.getInstance().setPlatform(platform);
        OpenUdidManager.getInstance().setSkipAndroidId(anonymize);

        Map storedParams = impl.getTrackingMap();
        Map storedStats = impl.getSettingsMap();
        activityHandler.init(this, impl.getParams(), storedParams, storedStats);

        // The handler must exist before the delayed purchase-tracker task is posted and before any
        // upload response posts server data.
        createHandler();

        // The thread that called service is recorded as the main thread.
        MainThreadHolder.set(Thread.currentThread());

        MetricsManager.getInstance().forwardService(this);

        MRGSLog.d("initialization MRGService!");

        // A version mismatch throws here, after initStarted is set, so initialized stays false and
        // later calls to service do nothing.
        checkVersion();

        // This instance is registered as the transfer callback, so every upload result comes back
        // through uploadFinished or uploadFailed.
        MRGSTransferManager.init(fileLogger, this);
        UploadQueue.start(this);

        // Runs after the transfer manager is initialized because it may send a Tracking request
        // right away.
        trackVendorSource(appContext);

        // Server data loading is enabled only when a delegate is given, since results are
        // delivered only through it.
        if (delegate != null) {
            MRGSServerData.getInstance().enable();
        }

        CountryStoreProvider.INSTANCE.initialize(appContext, platform);

        // create may return null, in which case nothing is scheduled. Otherwise the tracker is
        // started or stopped after 15000 ms, or earlier if onConfigChanged calls
        // flushPurchaseTracker first.
        if (impl.getParams().isAutomaticPaymentTracking()) {
            String appId = mainParams.getAppId();
            purchaseTracker = InAppPurchaseTracker.create(appContext, appId, hostConfig, platform);
            MRGSLog.d("MRGSInAppPurchaseTracker initialized: " + (purchaseTracker != null));
            if (purchaseTracker != null) {
                delayedTrackingTask = () -> flushPurchaseTracker();
                handler.postDelayed(delayedTrackingTask, 15000);
            }
        }

        registerActivityCallbacks();

        // Sending is turned off while this instance registers as a config listener and as the
        // "config" upload listener; applySendingEnabled then sets the final state. The cast
        // requires the provider to be a ConfigManager.
        ConfigManager cm = (ConfigManager) ConfigProvider.getInstance();
        initStats();
        cm.setSendingEnabled(false);
        cm.addListener(this);
        addUploadListener("config", cm);
        cm.applySendingEnabled();

        // Set only after every step above has completed; checkIntegration refuses to run until
        // then.
        initialized = true;
        IntegrationChecker.getInstance().markInitialized();
        diagnostics.markCoreInitFinished();

        long initializationTime = System.currentTimeMillis() - startInitializeTime;
        MRGSLog.d("[TIMING] MRGS.service() took " + initializationTime + " ms");
    }

    /**
     * Registers one listener that forwards the four lifecycle events to the handle methods below.
     */
    private void registerActivityCallbacks() {
        DiagnosticsMonitor diagnostics = SelfDiagnostics.monitor;
        diagnostics.startTrackingCheck();

        LifecycleMonitor lifecycleMonitor = LifecycleMonitor.getInstance();
        lifecycleMonitor.addListener(new LifecycleMonitor.LifecycleListener() {
            @Override
            public void onApplicationStarted(@NonNull Activity activity) {
                handleApplicationStarted(activity);
            }
            @Override
            public void onApplicationStopped(@NonNull Activity activity) {
                handleApplicationStopped(activity);
            }
            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                handleActivityPaused(activity);
            }
            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                handleActivityResumed(activity);
            }
        });
    }

    /**
     * Sends the install source at most until a vendor Tracking request succeeds. The
     * MRGSIsSourceSent flag is set only in uploadFinished, on an OK response to a request marked
     * VENDOR. The source is the utmSource param, or else a string resource in the vendor app named
     * after this app's package.
     */
    private void trackVendorSource(@NonNull Context context){
        if (!MRGSUtils.getBoolean("MRGSIsSourceSent", false)) {

            String source = null;
            if (StringUtils.isNotEmpty(utmSource)) {
                source = utmSource;
            } else {
                Context sourceContext;
                try {
                    // If the vendor app is absent, NameNotFoundException is logged and source
                    // stays null, so nothing is sent.
                    sourceContext = context.createPackageContext("com.my.games.vendorapp", Context.CONTEXT_RESTRICTED);

                    String sourcePackageName = context.getPackageName();
                    Resources res = sourceContext.getResources();
                    // getIdentifier returns 0 when no resource matches, which the resId > 0 check
                    // filters out.
                    int resId = res.getIdentifier(sourcePackageName, "string", sourceContext.getPackageName());

                    if (resId > 0) {
                        source = res.getString(resId);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    MRGSLog.d(String.format("Could not find source app %s", "com.my.games.vendorapp"));
                }
            }

            // A null or empty source sends nothing and leaves the flag unset, so the lookup runs
            // again on the next initialize.
            if (source != null && source.length() > 0) {
                MRGSMap sendObject = new MRGSMap();

                MRGSMap getObject = new MRGSMap("action", "Tracking");
                sendObject.put("GET", getObject);

                MRGSMap postObject = new MRGSMap("tracking", new MRGSMap("utm_source", source));
                sendObject.put("POST", postObject);

                // VENDOR is read back in uploadFinished to decide whether to set MRGSIsSourceSent.
                MRGSMap paramsObject = new MRGSMap("SEND_NOW", true).addObject("VENDOR", true);
                sendObject.put("SENDING_PARAMS", paramsObject);

                MRGSTransferManager.send(sendObject);
                // The source is stored and broadcast right away, before any server response
                // arrives.
                MRGSUtils.putString("MRGSUtmSource", source);
                MRGSBroadcastReceiver.onVendorReceive(context, source);
            }
        }
    }

    /**
     * Called by the delayed task and by every onConfigChanged. The unlocked check skips locking
     * once the task is cleared, and the locked re-check lets only one caller remove and null it.
     * Each call then starts or stops the tracker again from the current config.
     */
    private void flushPurchaseTracker() {
        if (delayedTrackingTask != null) {
            synchronized (MRGServiceImpl.this) {
                if (delayedTrackingTask != null) {
                    handler.removeCallbacks(delayedTrackingTask);
                    delayedTrackingTask = null;
                }
            }
        }

        // The field is read once into a local, so the checks and the start or stop call all use
        // the same tracker.
        InAppPurchaseTracker tracker = purchaseTracker;
        if (tracker != null) {
            MRGSConfig config = ConfigProvider.getInstance().getConfig();
            // A missing config counts as enabled: the tracker is started unless a loaded config
            // disables autotracking.
            if (config != null && config.isAutotrackingDisabled()) {
                tracker.stop();
            } else {
                tracker.start();
            }
        }
    }


    /**
     * Copies the behavior flags from params and mirrors debuggable into ReflectionHelper.
     */
    private void applyParams(MRGServiceParams params) {
        MRGSLog.function();
        debuggable = params.isDebuggable();
        crashReportEnabled = params.isCrashReportEnabled();
        testDevice = params.isTestDevice();
        utmSource = params.getUtmSource();
        ReflectionHelper.debuggable = debuggable;
    }


    private void checkVersion() {
        if (!DependencyVersionChecker.isFrameworkVersionCompatible("6.38.4"))
            throw new RuntimeException("MRGService and MRGServiceDependencies have different version!!!");
    }

    /**
     * Created in createHandler on the main looper; null before initialize.
     */
    private Handler handler = null;
    private LogStorage fileLogger;
    private StoreManager storeManager;
    private MRGSServerDataDelegate serverDataDelegate = null;
    private InAppPurchaseTracker purchaseTracker;
    /**
     * Set in initialize under the instance lock and cleared under the same lock in
     * flushPurchaseTracker.
     */
    private Runnable delayedTrackingTask = null;

    /**
     * The callback returns true only when it passed a map to the delegate. The delegate is read
     * once per message, so with no delegate, another arg1 or a non-MRGSMap obj, the message is
     * dropped and false is returned.
     */
    private void createHandler() {
        // arg1 1000 carries server data, 1001 carries promo banners
        handler = new Handler(Looper.getMainLooper(), msg -> {
            boolean result = false;
            MRGSServerDataDelegate delegate = serverDataDelegate;
            if (delegate != null) {
                if (msg.arg1 == 1000) {
                    if (msg.obj instanceof MRGSMap) {
                        delegate.loadServerDataDidFinished((MRGSMap) msg.obj);
                        result = true;
                    }
                } else if (msg.arg1 == 1001) {
                    if (msg.obj instanceof MRGSMap) {
                        delegate.loadPromoBannersDidFinished((MRGSMap) msg.obj);
                        result = true;
                    }
                }
            }
            return result;
        });
    }

    /**
     * Forwards to ActivityHandler and logs how long the call took.
     */
    private void handleActivityPaused(@NonNull Activity activity) {
        MRGSLog.d("MRGService#onActivityPaused called: " + activity.getClass().getName());
        long time = System.currentTimeMillis();
        activityHandler.onActivityPaused(activity);
        long initializationTime = System.currentTimeMillis() - time;
        MRGSLog.d("[TIMING] MRGService#onActivityPaused took " + initializationTime + "ms");
    }

    /**
     * Marks the resume for diagnostics before forwarding, then logs the elapsed time.
     */
    private void handleActivityResumed(@NonNull Activity activity) {
        DiagnosticsMonitor diagnostics = SelfDiagnostics.monitor;
        diagnostics.markActivityResumeCalled();

        MRGSLog.d("MRGService#onActivityResumed called: " + activity.getClass().getName());
        long time = System.currentTimeMillis();
        activityHandler.onActivityResumed(activity);
        long initializationTime = System.currentTimeMillis() - time;
        MRGSLog.d("[TIMING] MRGService#onActivityResumed took " + initializationTime + "ms");
    }

    /**
     * Resumes the store manager, transfer manager and upload queue before sending the
     * application-run event and notifying ActivityHandler. Registration or login runs on a
     * background thread.
     */
    private void handleApplicationStarted(@NonNull Activity activity) {
        MRGSLog.d("App is starting");

        DiagnosticsMonitor sd = SelfDiagnostics.monitor;
        sd.markAppStartCalled();

        MRGSLog.d("MRGService#onApplicationStarted called: " + activity.getClass().getName());
        IntegrationChecker.getInstance().markStarted();
        long startFunctionTime = System.currentTimeMillis();

        storeManager.onAppStarted();

        MRGSTransferManager.onAppStarted();
        UploadQueue.onResume();

        AppInfoImpl appInfo = (AppInfoImpl) AppInfo.getInstance();
        appInfo.sendApplicationRun();
        activityHandler.onApplicationStarted(activity);

        // The last metric argument records the login outcome: 1 for a new user, 3 for the first
        // returning-user start in this process, and 2 for later ones. For example, a returning
        // user who starts the app twice yields 3, then 2.
        ThreadUtils.invokeInBackground(() -> {
            boolean isNewUser = appInfo.registerOrLoginApplication();
            if (isNewUser) {
                MRGSMetrics.addMetric(-1, 1, 0, 1);
            } else if (firstLaunch.compareAndSet(true, false)) {
                MRGSMetrics.addMetric(-1, 1, 0, 3);
            } else {
                MRGSMetrics.addMetric(-1, 1, 0, 2);
            }
        });

        long initializationTime = System.currentTimeMillis() - startFunctionTime;
        MRGSLog.d("[TIMING] MRGService#onApplicationStarted took " + initializationTime + "ms");
    }

    /**
     * Refreshes memory use and sends the session-exit event before pausing transfers and the
     * upload queue. The store manager is stopped on a background thread.
     */
    private void handleApplicationStopped(@NonNull Activity activity) {
        MRGSLog.d("App is closing");
        MRGSLog.d("MRGService#onApplicationStopped called: " + activity.getClass().getName());
        IntegrationChecker.getInstance().markStopped();
        long startFunctionTime = System.currentTimeMillis();

        ((MRGSDeviceImpl) MRGSDevice.getInstance()).refreshHwMemoryUse();

        ((AppInfoImpl) AppInfo.getInstance()).sendSessionExit();
        activityHandler.onApplicationStopped(activity);

        MRGSTransferManager.onAppStopped();
        UploadQueue.onPause();

        ThreadUtils.invokeInBackground(() -> {
            storeManager.onAppStopped();
        });

        long initializationTime = System.currentTimeMillis() - startFunctionTime;
        MRGSLog.d("[TIMING] MRGService#onApplicationStopped took " + initializationTime + "ms");
    }

    public void sendRequest(@NonNull MRGSMap request) {
        activityHandler.sendRequest(request);
    }

    /**
     * Null and duplicate listeners (by equals) are ignored.
     */
    public void addActivityResultListener(ActivityResultListener listener) {
        synchronized (activityResultListeners) {
            if (listener != null && !activityResultListeners.contains(listener)) {
                activityResultListeners.add(listener);
            }
        }
    }

    /**
     * The list is created lazily and put back under the same key. Adding the same listener twice
     * for "config" keeps one entry.
     */
    public synchronized void addUploadListener(@NonNull String action, @NonNull MRGSTransferManager.UploadCallback listener) {
        List<MRGSTransferManager.UploadCallback> list = uploadListenersByAction.get(action);
        if (list == null) list = new LinkedList<>();

        if (!list.contains(listener)) list.add(listener);

        uploadListenersByAction.put(action, list);
    }

    public void notifyAction(@NonNull String actionName) {
        activityHandler.notifyAction(actionName);
    }

    public void onNotificationClicked(MRGSMap notification) {
        activityHandler.onNotificationClicked(notification);
    }

    /**
     * Removing a listener that is not registered does nothing.
     */
    public void removeActivityResultListener(ActivityResultListener listener) {
        synchronized (activityResultListeners) {
            activityResultListeners.remove(listener);
        }
    }

    /**
     * An action with no list returns at once; an emptied list stays in the map.
     */
    public synchronized void removeUploadListener(String action, MRGSTransferManager.UploadCallback listener) {
        List<MRGSTransferManager.UploadCallback> list = uploadListenersByAction.get(action);
        if (list == null) return;

        list.remove(listener);
    }

    /**
     * A config arriving before the 15000 ms delay cancels the pending task and starts or stops the
     * purchase tracker at once.
     */
    @Override
    public void onConfigChanged(@NonNull MRGSConfig newConfig) {
        activityHandler.onConfigChanged(newConfig);
        flushPurchaseTracker();
    }

    @Override
    public void checkIntegration() {
        checkIntegration(null);
    }

    @Override
    public Activity getCurrentActivity() {
        return LifecycleMonitor.getInstance().getCurrentActivity();
    }

    /**
     * Returns null until setAppContext or initialize has stored a context.
     */
    public static Context getAppContext() {
        return ((MRGServiceImpl) MRGService.getInstance()).appContext;
    }

    @Override
    public int getServerTime() {
        // The clock's long value is narrowed to int; before initialize the result is 0.
        return serverClock != null ? (int) serverClock.getServerTime() : 0;
    }

    @Override
    public boolean isAppActive() {
        return LifecycleMonitor.getInstance().isAppActive();
    }

    /**
     * @return if Crash Report enabled - true
     */
    @Override
    public boolean isCrashReportEnabled() {
        return crashReportEnabled;
    }

    /**
     * @return if debug enabled - true
     */
    @Override
    public boolean isDebuggable() {
        return debuggable;
    }

    /**
     * @return if MRGService initialized - true
     */
    @Override
    public boolean isInitialized() {
        return this.initialized;
    }

    @Override
    public boolean isTestDevice() {
        return testDevice;
    }

    /**
     * Returns true only when a Tracking request was queued. It returns false with no context, with
     * no referral params, or when the "_mrgs_removed" key is present. After an OK response,
     * uploadFinished removes the referral params.
     */
    public boolean sendReferralParams() {
        if (appContext != null) {
            Map<String, String> referralParams = MRGSBroadcastReceiver.retrieveReferralParams();
            MRGSMap params = new MRGSMap();
            params.putAll(referralParams);

            if (params.size() > 0) {
                if (params.containsKey("_mrgs_removed")) return false;

                MRGSMap getObject = new MRGSMap("action", "Tracking");

                MRGSMap postObject = new MRGSMap("tracking", params);

                // There is no VENDOR flag here, so a successful response does not set
                // MRGSIsSourceSent.
                MRGSMap paramsObject = new MRGSMap("SEND_NOW", true);

                MRGSMap sendObject = new MRGSMap();
                sendObject.put("GET", getObject);
                sendObject.put("POST", postObject);
                sendObject.put("SENDING_PARAMS", paramsObject);

                MRGSTransferManager.send(sendObject);

                return true;
            }
        }

        return false;
    }

    public String getIdentifier2() {
        return activityHandler.getIdentifier(appContext);
    }

    AnalyticsApi getUserStorage() {
        return activityHandler.getUserStorage();
    }


    InitTracker initTracker() {
        return activityHandler.getInitTracker();
    }

    @SuppressWarnings("unused")
    public ApiUrlProvider getHostConfig() {
        return hostConfig;
    }

    AnalyticsHandle initStats() {
        return activityHandler.getInitStats();
    }

    @Override
    public void setHost(String host) {
        hostConfig.setHost(host);
    }

    @Override
    public void setOnStatEventListener(@Nullable BiConsumer listener) {
        MRGSLog.d("#setOnStatEventListener: " + listener);
        EventTracker.getInstance().setStatEventListener(listener);
    }

    /**
     * Cookies are keyed by their index as strings: ["a","b"] becomes {"0":"a","1":"b"}. The
     * request is marked SEND_NOW and SECURE. A null array throws NullPointerException at
     * values.length.
     */
    public void sendCookies(String[] values) {
        MRGSMap cookies = new MRGSMap();
        for (int i = 0; i < values.length; i++) {
            String cookie = values[i];
            cookies.addObject("" + i, cookie);
        }

        MRGSMap sendObject = new MRGSMap();

        MRGSMap getObject = new MRGSMap("action", "mmCookieSend");
        sendObject.put("GET", getObject);

        MRGSMap postObject = new MRGSMap("cookie", cookies);
        sendObject.put("POST", postObject);

        MRGSMap params = new MRGSMap();
        params.put("SEND_NOW", true);
        params.put("SECURE", true);
        sendObject.put("SENDING_PARAMS", params);

        MRGSTransferManager.send(sendObject);
    }

    /**
     * The action is read from params.params.GET.action. If any level is missing, only the first
     * error is logged and no listener is notified.
     */
    @Override
    public void uploadFailed(MRGSMap params, String error, MRGSMap allData) {
        MRGSLog.error("uploadFailed error = " + error);
        if (params != null) {
            MRGSMap childParams = (MRGSMap) params.valueForKey("params");
            if (childParams != null) {
                MRGSMap getObject = (MRGSMap) childParams.valueForKey("GET");
                if (getObject != null) {
                    String action = (String) getObject.valueForKey("action");
                    MRGSLog.error("action = " + action + " uploadFailed error = " + error);
                    notifyUploadFailed(params, error, allData, action);
                }
            }
        }
    }

    /**
     * Parses the response as JSON and does nothing unless it has an "action". Listeners for that
     * action are notified before the errorText check, so they also receive error responses.
     */
    @Override
    public void uploadFinished(String loadData, MRGSMap params) {
        MRGSLog.function();
        MRGSLog.d("loadData = " + loadData);
        MRGSMap resultMap = MRGSJson.mapWithString(loadData);
        if (resultMap != null) {
            Object object = resultMap.valueForKey("action");
            if (object != null) {
                // A server "isTest" of "1" turns debug on for good, while the file logger's debug
                // setting follows the latest value either way.
                if(resultMap.containsKey("isTest")){
                    final String isTest = (String) resultMap.get("isTest");
                    debuggable = debuggable || "1".equals(isTest);
                    if(fileLogger != null){
                        fileLogger.setDebugEnabled("1".equals(isTest));
                    }
                }

                String action = object.toString();
                notifyUploadFinished(loadData, params, action);
                long newTime;
                if (resultMap.containsKey("currentTime")) {
                    newTime = Long.parseLong(resultMap.valueForKey("currentTime").toString());
                    // Server time is saved whenever a response carries currentTime, whatever the
                    // action.
                    serverClock.saveServerTime(newTime);
                }

                // An OK Tracking response clears referral params and sets the referrer flag. The
                // install source counts as sent only when the request carried VENDOR.
                if (action.equals("Tracking") && resultMap.containsKey("response")
                        && resultMap.get("response").equals("OK")) {
                    MRGSBroadcastReceiver.removeReferralParams();
                    MRGSUtils.putBoolean("MRGSIsRefferChecked", true);

                    Object vendor = params.getFromPath("SENDING_PARAMS", "VENDOR");
                    boolean isVendor = vendor != null && (Boolean) vendor;

                    if (isVendor)
                        MRGSUtils.putBoolean("MRGSIsSourceSent", true);
                }

                // A response with errorText stops here, so server data and promo banners are not
                // delivered for it.
                Object errorText = resultMap.valueForKey("errorText");
                if (errorText != null) {
                    String strErrorText = errorText.toString();
                    MRGSLog.d("action = " + action);
                    MRGSLog.d("errorText = " + strErrorText);
                    return;
                }

                // The response's client map is posted with arg1 1000 to the main-looper handler.
                // With no delegate, an error is logged and nothing is posted.
                if (action.equals("ServerData")) {
                    MRGSMap params2 = (MRGSMap) resultMap.valueForKey("response");
                    if (params2 != null) {
                        MRGSMap clientObject = (MRGSMap) params2.valueForKey("client");
                        if (serverDataDelegate == null) {
                            MRGSLog.error("_loadDelegate is null");
                            return;
                        }

                        if (clientObject != null) {
                            Message msg = new Message();
                            msg.arg1 = 1000;
                            msg.obj = clientObject;
                            handler.sendMessage(msg);
                            return;
                        }
                    }
                }

                // The same lookup as for server data, posted with arg1 1001.
                if (action.equals("PromoBanners")) {
                    if (serverDataDelegate != null) {
                        MRGSMap param = (MRGSMap) resultMap.valueForKey("response");
                        param = param != null ? (MRGSMap) param.valueForKey("client") : null;
                        if (param != null) {
                            Message msg = new Message();
                            msg.arg1 = 1001;
                            msg.obj = param;
                            handler.sendMessage(msg);
                        }
                    } else {
                        MRGSLog.error("_loadDelegate is null");
                    }
                }
            }
        }
    }

    /**
     * A copy of the action's listeners, taken under the lock that guards the map; null when it has
     * none.
     */
    private synchronized List<MRGSTransferManager.UploadCallback> uploadListenersCopy(String action) {
        List<MRGSTransferManager.UploadCallback> list = uploadListenersByAction.get(action);
        return list != null ? new ArrayList<>(list) : null;
    }

    /**
     * Iterates a copy outside the lock, so a listener may add or remove listeners during its
     * callback.
     */
    private void notifyUploadFailed(MRGSMap params, String error, MRGSMap allData, String action) {
        List<MRGSTransferManager.UploadCallback> list = uploadListenersCopy(action);
        if (list != null) {
            for (MRGSTransferManager.UploadCallback listener : list) {
                listener.uploadFailed(params, error, allData);
            }
        }
    }

    private void notifyUploadFinished(String loadData, MRGSMap params, String action) {
        List<MRGSTransferManager.UploadCallback> list = uploadListenersCopy(action);
        if (list != null) {
            for (MRGSTransferManager.UploadCallback listener : list) {
                listener.uploadFinished(loadData, params);
            }
        }
    }

    /**
     * Listeners are called on a copy while the list's monitor is held, so a listener removing
     * itself changes only the original list.
     */
    public void dispatchActivityResult(@NonNull Activity activity, int requestCode, int resultCode, Intent data) {
        MRGSLog.d(String.format("MRGService.onActivityResult(%s, %d, %d, %s)",
                activity.getComponentName().flattenToShortString(),
                requestCode, resultCode, data));
        synchronized (activityResultListeners) {
            List<ActivityResultListener> tmp = new ArrayList<>(activityResultListeners);
            for (ActivityResultListener l : tmp) {
                l.onActivityResult(activity, requestCode, resultCode, data);
            }
        }
    }

    /**
     * Before initialization completes, a non-null callback gets a FAILED result. Otherwise the
     * checker gets the params stored in StartParams and the ActivityHandler.
     */
    @Override
    public void checkIntegration(@Nullable Consumer callback) {
        if (!isInitialized()) {
            MRGSLog.error(
                    "MRGService#checkIntegration failed: " + "MRGService wasn't initialised"
            );
            if (callback != null) {
                callback.accept(
                        IntegrationCheckResult.create(MRGSIntegrationCheckResult.Status.FAILED, "MRGService wasn't initialised")
                );
            }
            return;
        }

        MRGServiceParams params = StartParams.getInstance().getParams();
        IntegrationChecker.getInstance().checkIntegration(params, activityHandler, callback);
    }

}
