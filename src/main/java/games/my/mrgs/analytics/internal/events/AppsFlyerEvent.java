/*
 * Empty common supertype of the AppsFlyer event classes, with no state or behaviour.
 */
package games.my.mrgs.analytics.internal.events;

public abstract class AppsFlyerEvent {
}
