package games.my.mrgs.advertising.internal;

import android.os.SystemClock;

/**
 * Times an advert from the load that prepared it to the start of its show.
 */
public class PlaybackTracker {
    private long preparedAt;
    private long waited = -1;

    public synchronized void prepare() {
        preparedAt = SystemClock.elapsedRealtime();
        waited = -1;
    }

    public synchronized void start() {
        waited = preparedAt > 0 ? SystemClock.elapsedRealtime() - preparedAt : -1;
    }
}
