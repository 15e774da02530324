/*
 * Holds UMP metric codes until sending is switched on. recordMetric either sends a code at once or
 * queues it. flush hands the queue to a serial executor, which sends and clears it under the
 * list's lock.
 */
package games.my.mrgs.ump.internal;

import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.internal.utils.ThreadUtils;

import java.util.ArrayList;

import kotlin.Unit;

/**
 * Buffers metrics until the buffer is enabled, then sends them.
 */
public final class UmpMetricBuffer {

    /**
     * Adds and drains both lock on this list's own monitor.
     */
    public final ArrayList pendingMetrics = new ArrayList<>();
    public volatile boolean enabled;

    public final void recordMetric(final int metric) {
        if (this.enabled) {
            // Every metric goes out with the same fixed leading arguments, and only the last one,
            // the code, varies.
            MRGSMetrics.addMetric(-20, 1, 1, metric);
        } else {
            synchronized (this.pendingMetrics) {
                this.pendingMetrics.add(Integer.valueOf(metric));
            }
        }
    }

    public final void flush() {
        // An empty queue schedules no task.
        if (this.pendingMetrics.isEmpty()) {
            return;
        }

        ThreadUtils.getSerialExecutor().execute(() -> flushPending(this));
    }

    public static final void flushPending(final UmpMetricBuffer tracker) {
        synchronized (tracker.pendingMetrics) {
            final ArrayList pending = tracker.pendingMetrics;

            final int count = pending.size();
            int index = 0;
            while (index < count) {
                final Number metric = (Number) pending.get(index);
                index += 1;
                MRGSMetrics.addMetric(-20, 1, 1, metric.intValue());
            }

            // Clearing inside the same lock as the send loop means no code can be added between
            // sending and clearing, so the clear drops nothing unsent.
            tracker.pendingMetrics.clear();
            final Unit unit = Unit.INSTANCE;
        }
    }
}
