/*
 * Abstract class that adds nothing to SearchBase; subclasses inherit everything.
 */
package app.base;

public abstract class AppBase extends SearchBase {
}
