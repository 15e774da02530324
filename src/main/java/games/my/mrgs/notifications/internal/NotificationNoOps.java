/*
 * Holds one static reset method with an empty body, so calling it does nothing.
 */
package games.my.mrgs.notifications.internal;

public abstract class NotificationNoOps {

    public static void reset() {
    }

}
