/*
 * Two spacing dimension resource ids kept as static int fields.
 */
package app.res;

// Resource ids.
public abstract class Dimens {

    public static int defaultSpacing = 2131165281;
    public static int largeSpacing = 2131165282;
}
