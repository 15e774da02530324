/*
 * Abstract class with no members, so it has no behavior.
 */
package games.my.mrgs.notifications.internal;

public abstract class NotificationHelperE {
}
