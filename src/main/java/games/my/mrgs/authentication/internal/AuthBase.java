/*
 * Declares an empty abstract class with no fields or methods.
 */
package games.my.mrgs.authentication.internal;

public abstract class AuthBase {
}
