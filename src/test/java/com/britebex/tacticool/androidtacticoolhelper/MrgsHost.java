package com.britebex.tacticool.androidtacticoolhelper;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import backend.MrgsBackend;

import bid.StartParams;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game's part in starting MRGService, shared by the launcher and the tests: the game's back
 * end (the stand-in on this machine, started once per process), the device trusting its
 * certificate, MRGService.setHost pointing at it, and MRGService.service with the project's id and
 * secret.
 */
public final class MrgsHost {
    public static final String APP_ID = System.getProperty("mrgs.app.id", "4096");
    public static final String SECRET = System.getProperty("mrgs.app.secret", "tacticool-mrgs-secret");

    public static MrgsBackend backend;
    public static final List<MRGSMap> serverData = new CopyOnWriteArrayList<>();
    public static final List<MRGSMap> promoBanners = new CopyOnWriteArrayList<>();

    public static final MRGSServerData.MRGSServerDataDelegate delegate = new MRGSServerData.MRGSServerDataDelegate() {
        @Override
        public void loadServerDataDidFinished(MRGSMap data) {
            check(Looper.myLooper() == Looper.getMainLooper(), "server data off the main thread");
            serverData.add(data);
        }

        @Override
        public void loadPromoBannersDidFinished(MRGSMap banners) {
            check(Looper.myLooper() == Looper.getMainLooper(), "promo banners off the main thread");
            promoBanners.add(banners);
        }
    };

    private MrgsHost() {
    }

    /**
     * The process start's part that Robolectric leaves out: the content providers that the
     * manifest declares (MRGSInitProvider among them) are created with the application as their
     * context, once per application.
     */
    public static void startProviders(Application app) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        if (info.providers != null && providersStartedFor != app) {
            providersStartedFor = app;
            for (ProviderInfo provider : info.providers) {
                ContentProvider instance = (ContentProvider) Class.forName(provider.name).getDeclaredConstructor().newInstance();
                instance.attachInfo(app, provider);
            }
        }
    }

    private static Application providersStartedFor;

    public static synchronized MrgsBackend backend(Application app) throws Exception {
        if (backend == null) {
            backend = MrgsBackend.start(APP_ID, SECRET, app.getPackageName());
            backend.trustOnThisDevice();
        }
        return backend;
    }

    /** Points the SDK at the back end and starts it, once per process as the game does. */
    public static MrgsBackend start(Application app) throws Exception {
        MrgsBackend b = backend(app);
        MRGService.getInstance().setHost(b.host());
        if (!MRGService.getInstance().isInitialized()) {
            // the game's MyGames settings name its back end's host: MyGames' login page is served there
            StartParams config = StartParams.getInstance();
            if (config.loadFromXml(app, APP_ID, SECRET)) {
                config.getSettingsMap().get("MyGames").put("host", "https://" + b.host());
            }
            MRGService.service(app, APP_ID, SECRET, delegate);
        }
        return b;
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return true;
    }

    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new AssertionError(message);
        }
    }
}
