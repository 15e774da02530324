/*
 * IllegalStateException subtype that adds no fields or constructors, so it stays unchecked.
 */
package games.my.support.internal;

public final class SupportStateException extends IllegalStateException {
}
