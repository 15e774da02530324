/*
 * Declares no fields or methods of its own.
 */
package games.my.support.internal;

public final class EmptyHolder {
}
