package games.my.mrgs;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

/**
 * Entry point of the SDK core. The single instance is an MRGServiceImpl, created on first use
 * (MRGSInitProvider touches it at process start); service(...) starts it.
 */
public abstract class MRGService {
    private static volatile MRGService instance;

    public static MRGService getInstance() {
        MRGService i = instance;
        if (i == null) {
            synchronized (MRGService.class) {
                i = instance;
                if (i == null) {
                    instance = i = new MRGServiceImpl();
                }
            }
        }
        return i;
    }

    public static Context getAppContext() {
        return MRGServiceImpl.getAppContext();
    }

    /**
     * Starts the SDK with params built in code. modulesParams holds the MRGSModule settings of the
     * modules; delegate receives server data.
     */
    public static void service(Context context, MRGServiceParams params, List modulesParams,
                               MRGSServerData.MRGSServerDataDelegate delegate) {
        MRGServiceImpl.service(context, params, modulesParams, delegate);
    }

    public static void service(Context context, MRGServiceParams params) {
        MRGServiceImpl.service(context, params, null, null);
    }

    /**
     * Starts the SDK with the params read from assets/MRGService.xml.
     */
    public static void service(Context context, String appId, String appSecret,
                               MRGSServerData.MRGSServerDataDelegate delegate) {
        MRGServiceImpl.service(context, appId, appSecret, delegate);
    }

    public abstract Activity getCurrentActivity();

    public abstract int getServerTime();

    public abstract boolean isInitialized();

    public abstract boolean isDebuggable();

    public abstract boolean isTestDevice();

    public abstract boolean isCrashReportEnabled();

    public abstract boolean isAppActive();

    public abstract void checkIntegration();

    public abstract void checkIntegration(Consumer callback);

    public abstract void setHost(String host);

    public abstract void setOnStatEventListener(BiConsumer listener);
}
