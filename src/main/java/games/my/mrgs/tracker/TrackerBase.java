package games.my.mrgs.tracker;

/**
 * Declares no members; it serves only as a common type.
 */
public abstract class TrackerBase {
}
