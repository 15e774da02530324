package app.brarotor;

import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSIntegrationCheckResult.Status;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.ActivityHandler;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.Module;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.optional.Consumer;

import storage.ExecutorUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Collects how the SDK was integrated (start calls, loaded modules and their reports, problems)
 * and checks it with the server. The verdict and a report per module reach the game's callback on
 * the main thread.
 */
public final class IntegrationChecker {
    private static final IntegrationChecker instance = new IntegrationChecker();
    private static final Map<Class<?>, Object> modules = new LinkedHashMap<>();

    private final List<String> problems = new ArrayList<>();
    private volatile String bundleId;
    private volatile boolean initStarted;
    private volatile boolean initialized;
    private volatile boolean initCalledTwice;
    private volatile boolean started;
    private volatile boolean stopped;
    private volatile boolean userAuthorized;

    private IntegrationChecker() {
    }

    public static IntegrationChecker getInstance() {
        return instance;
    }

    /**
     * The single report object of a module's kind, created on first use.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getModule(Class<T> type) {
        synchronized (modules) {
            Object module = modules.get(type);
            if (module == null) {
                try {
                    Constructor<T> constructor = type.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    module = constructor.newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("Couldn't create " + type.getName(), e);
                }
                modules.put(type, module);
            }
            return (T) module;
        }
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public void markInitStarted() {
        initStarted = true;
    }

    public void markInitialized() {
        initialized = true;
    }

    public void markInitCalledTwice() {
        initCalledTwice = true;
    }

    public void markStarted() {
        started = true;
        stopped = false;
    }

    public void markStopped() {
        stopped = true;
    }

    public void markUserAuthorized() {
        userAuthorized = true;
    }

    public void addSdkProblem(String tag, String problem) {
        synchronized (problems) {
            problems.add(tag + ": " + problem);
        }
    }

    public void reportError(String tag, String error) {
        synchronized (problems) {
            problems.add(tag + ": error: " + error);
        }
    }

    /**
     * Sends the integration facts as the "IntegrationCheck" action; the answer (or the failure to
     * get one) completes the check.
     */
    public void checkIntegration(MRGServiceParams params, ActivityHandler handler, final Consumer callback) {
        final List<Module> loaded = handler.getModules();
        final List<IntegrationCallback> callbacks = new ArrayList<>();
        Map<String, String> versions = new LinkedHashMap<>();
        for (Module module : loaded) {
            versions.put(module.getName(), module.getVersionString());
            if (module instanceof IntegrationCallback) {
                callbacks.add((IntegrationCallback) module);
            }
        }

        CheckIntegrationRequest request = new CheckIntegrationRequest();
        request.putParam("appId", params.getAppId());
        request.putParam("bundleId", bundleId);
        request.putParam("platform", params.getPlatform().name());
        request.putParam("sdkVersion", "6.38.4:11443");
        MRGSMap moduleVersions = new MRGSMap();
        moduleVersions.putAll(versions);
        request.putParam("modules", moduleVersions);
        MRGSMap sdks = new MRGSMap();
        sdks.putAll(BraroTorRegistry.getInstance().collectVersions());
        request.putParam("sdks", sdks);
        for (IntegrationCallback c : callbacks) {
            c.onInterceptRequest(request);
        }

        final String checkId = UUID.randomUUID().toString();
        final MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        service.addUploadListener("IntegrationCheck", new MRGSTransferManager.UploadCallback() {
            @Override
            public void uploadFinished(String result, MRGSMap sent) {
                if (!checkId.equals(sent.getFromPath("SENDING_PARAMS", "check_id"))) {
                    return;
                }
                service.removeUploadListener("IntegrationCheck", this);
                MRGSMap reply = MRGSJson.mapWithString(result);
                Object response = reply != null ? reply.get("response") : null;
                MRGSMap answer = response instanceof MRGSMap ? (MRGSMap) response : new MRGSMap();
                ServerCheckResults results = new ServerCheckResults(answer);
                for (IntegrationCallback c : callbacks) {
                    c.onIntegrationResult(results);
                }
                deliver(callback, report(loaded, answer, null));
            }

            @Override
            public void uploadFailed(MRGSMap failed, String error, MRGSMap sent) {
                if (sent == null || !checkId.equals(sent.getFromPath("SENDING_PARAMS", "check_id"))) {
                    return;
                }
                service.removeUploadListener("IntegrationCheck", this);
                deliver(callback, report(loaded, null, error));
            }
        });

        MRGSMap send = new MRGSMap("GET", new MRGSMap("action", "IntegrationCheck"));
        send.put("POST", new MRGSMap("check", request.getParams()));
        MRGSMap sending = new MRGSMap("SEND_NOW", true);
        sending.put("NOT_STORE", true);
        sending.put("check_id", checkId);
        send.put("SENDING_PARAMS", sending);
        MRGSTransferManager.send(send);
    }

    /**
     * FAILED when the server refuses the integration or can't be asked, or when problems were
     * reported; WARNING when there is advice; else SUCCESS.
     */
    private MRGSIntegrationCheckResult report(List<Module> loaded, MRGSMap answer, String error) {
        StringBuilder text = new StringBuilder();
        text.append("MRGService{\n\tinitStarted: ").append(initStarted)
                .append("\n\tinitialized: ").append(initialized)
                .append("\n\tinitCalledTwice: ").append(initCalledTwice)
                .append("\n\tappStarted: ").append(started && !stopped)
                .append("\n\tuserAuthorized: ").append(userAuthorized)
                .append("\n}\n");
        for (Module module : loaded) {
            text.append("module ").append(module.getName()).append(' ').append(module.getVersionString()).append('\n');
        }
        StringBuilder advice = new StringBuilder();
        List<Object> reports;
        synchronized (modules) {
            reports = new ArrayList<>(modules.values());
        }
        for (Object m : reports) {
            IntegrationModule module = (IntegrationModule) m;
            text.append(module.getIntegrationResult()).append('\n');
            if (!module.hasSettings()) {
                advice.append(module.getClass().getSimpleName()).append(": settings are missing\n");
            }
            String recommendation = module.getRecommendations();
            if (recommendation != null && !recommendation.isEmpty()) {
                advice.append(recommendation);
            }
        }
        if (initCalledTwice) {
            advice.append("MRGService: MRGService.service was called more than once\n");
        }

        Status status;
        List<String> found;
        synchronized (problems) {
            found = new ArrayList<>(problems);
        }
        if (error != null) {
            status = Status.FAILED;
            text.append("server: couldn't check: ").append(error).append('\n');
        } else {
            boolean ok = "ok".equals(answer.get("status"));
            text.append("server: ").append(answer.get("status"));
            if (answer.get("message") != null) {
                text.append(": ").append(answer.get("message"));
            }
            text.append('\n');
            status = !ok || !found.isEmpty() ? Status.FAILED : advice.length() > 0 ? Status.WARNING : Status.SUCCESS;
        }
        for (String problem : found) {
            text.append("problem: ").append(problem).append('\n');
        }
        text.append(advice);
        return IntegrationCheckResult.create(status, text.toString());
    }

    private static void deliver(Consumer callback, MRGSIntegrationCheckResult result) {
        MRGSLog.d("MRGService#checkIntegration: " + result);
        if (callback != null) {
            ExecutorUtils.runOnMainThread(() -> callback.accept(result));
        }
    }
}
