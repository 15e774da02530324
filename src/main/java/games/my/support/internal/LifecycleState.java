package games.my.support.internal;

/**
 * The last lifecycle callback an activity of the app got.
 */
public enum LifecycleState {
    ON_START, ON_RESUME, ON_PAUSE, ON_STOP
}
