/*
 * Declares no fields or methods; it only provides a distinct type.
 */
package games.my.support.internal;

public final class ReservedHolder {
}
