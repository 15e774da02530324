/*
 * Estimates the current server time in seconds from an offset between a server timestamp and
 * SystemClock.elapsedRealtime, which keeps counting through sleep but restarts at boot.
 * saveServerTime records the offset in memory and, on the first sample, writes it to shared
 * preferences together with the boot wall time. getServerTime loads that cached offset lazily when
 * the in-memory one is unset. The cached offset is accepted only if the boot wall time still
 * matches. NaN means no offset is known.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.SystemClock;

import games.my.mrgs.MRGSLog;

import java.util.Date;

public final class ServerTimeDelta extends ContextWrapper {

    private static ServerTimeDelta instance;

    private volatile double realtimeDelta = Double.NaN;
    private volatile double wallDelta = Double.NaN;

    private ServerTimeDelta(Context base) {
        super(base);
    }

    /**
     * Returns seconds since boot plus the delta. For example, 1000 s since boot with a delta of
     * 1700000000 gives 1700001000.
     */
    private static long toServerTime(double delta) {
        return (long)(SystemClock.elapsedRealtime() / 1000D + delta);
    }

    /**
     * Double-checked load: a volatile fast path, then a recheck under the instance lock. A NaN
     * from preferences leaves the field NaN, so later calls read the preferences again.
     */
    private double getRealtimeDelta() {
        double value = realtimeDelta;
        if (!Double.isNaN(value))
            return value;
        synchronized (this) {
            value = realtimeDelta;
            if(!Double.isNaN(value))
                return value;
            value = loadCachedDelta();
            realtimeDelta = value;
            return value;
        }
    }

    /**
     * Wall-clock time of boot in seconds; it stays nearly constant until a reboot, so it
     * identifies the boot session.
     */
    private long getBootWallTime() {
        return (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 1000L;
    }

    public static synchronized ServerTimeDelta getInstance(Context context) {
        if (instance == null)
            instance = new ServerTimeDelta(context.getApplicationContext());
        return instance;
    }

    private double loadCachedDelta() {
        SharedPreferences prefs = getSharedPreferences("mrgs_server_time_delta", MODE_PRIVATE);
        if (prefs.contains("boot")) {
            wallDelta = prefs.getLong("wall", 0L);
            long bootWallTime = prefs.getLong("boot", 0L);
            long realtimeDelta = prefs.getLong("realtime", 0L);
            // A stored boot time within 5 s of the current one counts as the same boot. After a
            // reboot elapsedRealtime restarts from zero, and the stored realtime delta no longer
            // applies.
            if (Math.abs(bootWallTime - getBootWallTime()) < 5L) {
                MRGSLog.d("Cached time delta: " + realtimeDelta + ". Now is " + new Date(toServerTime(realtimeDelta) * 1000L));
                return (double) realtimeDelta;
            }
        }
        return Double.NaN;
    }

    public long getServerTime() {
        double delta = getRealtimeDelta();
        // 0 is returned when no server time has been saved or loaded yet.
        return Double.isNaN(delta) ? 0L : toServerTime(delta);
    }

    public synchronized void saveServerTime(long serverTime) {
        double realtimeDelta = serverTime - SystemClock.elapsedRealtime() / 1000D;
        double wallDelta = serverTime - System.currentTimeMillis() / 1000D;
        double current = this.realtimeDelta;
        boolean isEmpty = Double.isNaN(current);
        // The offset is updated only on the first sample or when the new one differs by more than
        // one second, so small latency differences leave it unchanged.
        if (isEmpty || Math.abs(current - realtimeDelta) > 1D) {
            this.realtimeDelta = realtimeDelta;
            this.wallDelta = wallDelta;
            // Only the first sample in this process is written to preferences; later corrections
            // stay in memory.
            if (isEmpty) {
                // Stored truncated to whole seconds.
                long saved = (long) realtimeDelta;
                MRGSLog.d("Saving server time delta: " + saved);
                getSharedPreferences("mrgs_server_time_delta", MODE_PRIVATE)
                        .edit()
                        .putLong("boot", getBootWallTime())
                        .putLong("realtime", saved)
                        .putLong("wall", (long)wallDelta)
                        .apply();
            }
        }
    }
}
