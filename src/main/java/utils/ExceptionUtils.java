package utils;

public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    /** The innermost cause of the throwable (the throwable itself when it has none). */
    public static Throwable rootCause(Throwable throwable) {
        Throwable cause = throwable;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause;
    }
}
