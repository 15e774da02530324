/*
 * Marker interface with no members; initStats returns it from ActivityHandler.
 */
package games.my.mrgs.internal;

public interface AnalyticsHandle {
}
