package app.base;

/**
 * The base of AppBase; it declares no members.
 */
public abstract class SearchBase {
}
