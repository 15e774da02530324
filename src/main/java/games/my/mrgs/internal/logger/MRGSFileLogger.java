package games.my.mrgs.internal.logger;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes log lines to "mrgs_log.txt" in the app's cache while debug logging is on (the server's
 * "isTest" flag turns it on and off). Turning it on starts a fresh file.
 */
public final class MRGSFileLogger implements LogStorage {
    private static MRGSFileLogger instance;

    private final File file;
    private volatile boolean enabled;
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private MRGSFileLogger(Context context) {
        file = new File(context.getCacheDir(), "mrgs_log.txt");
    }

    public static synchronized LogStorage getInstance(Context context) {
        if (instance == null) {
            instance = new MRGSFileLogger(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public synchronized void append(String message) {
        if (!enabled) {
            return;
        }
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        try (Writer out = new FileWriter(file, true)) {
            out.write(format.format(new Date()) + " " + message + "\n");
        } catch (IOException e) {
            Log.e("MRGService", "MRGSFileLogger couldn't write the log", e);
        }
    }

    @Override
    public synchronized File getFile() {
        return file.length() > 0 ? file : null;
    }

    @Override
    public boolean hasLog(String name) {
        return file.getName().equals(name) && file.exists();
    }

    @Override
    public synchronized void setDebugEnabled(boolean enabled) {
        if (enabled && !this.enabled && file.exists() && !file.delete()) {
            Log.e("MRGService", "MRGSFileLogger couldn't clear the old log");
        }
        this.enabled = enabled;
    }
}
