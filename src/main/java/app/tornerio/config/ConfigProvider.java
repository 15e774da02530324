/*
 * Process-wide access point for the remote config. getInstance lazily creates one ConfigManager
 * using double-checked locking on the class, and the volatile field makes the finished object
 * visible to every thread.
 */
package app.tornerio.config;

public abstract class ConfigProvider {
    
    private static volatile ConfigProvider instance = null;

    public static final String TAG = "d";

    public static ConfigProvider getInstance() {
        ConfigProvider i = instance;
        if (i == null) {
            synchronized (ConfigProvider.class) {
                i = instance;
                if (i == null) {
                    instance = i = new ConfigManager();
                }
            }
        }
        return i;
    }

    public abstract MRGSConfig getConfig();

    public interface ConfigListener {
        void onConfigChanged(MRGSConfig config);
    }
}
