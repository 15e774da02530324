package games.my.mrgs.internal.logger;

import java.io.File;

/**
 * Where the SDK's log lines are kept while the server has the device in test mode.
 */
public interface LogStorage {
    void append(String message);

    /**
     * The log file, or null when nothing was logged.
     */
    File getFile();

    boolean hasLog(String name);

    void setDebugEnabled(boolean enabled);
}
