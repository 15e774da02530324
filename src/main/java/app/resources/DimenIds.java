/*
 * Holds two mutable static integer ids that any code can reassign.
 */
package app.resources;

public abstract class DimenIds {

    public static int dimenStart = 2131165307;
    public static int dimenEnd = 2131165308;
}
