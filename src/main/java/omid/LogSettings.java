package omid;

/**
 * Whether the OM helpers write their log lines; off unless set.
 */
public final class LogSettings {
    public static boolean enabled;

    private LogSettings() {
    }
}
