package games.my.mrgs.notifications.internal.exceptions;

/**
 * A local notification's time is not after the current time.
 */
public class NotificationInvalidTimeException extends Exception {
    public NotificationInvalidTimeException(String message) {
        super(message);
    }
}
