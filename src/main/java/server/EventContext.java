package server;

/**
 * Where a recorded event happened; passed along with a record to the event sender.
 */
public interface EventContext {
}
