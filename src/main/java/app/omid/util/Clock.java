/*
 * Exposes the system nanosecond timer and a fresh current-date object.
 */
package app.omid.util;

import java.util.Date;

public class Clock {
    public static long nanoTime() {
        return System.nanoTime();
    }

    public Date currentDate() {
        return new Date();
    }
}
