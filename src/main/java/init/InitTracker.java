package init;

/**
 * A module that tracks the SDK's start; ActivityHandler.getInitTracker finds it among the loaded
 * modules.
 */
public interface InitTracker {
}
