/*
 * Holds the layout resource id for the web view as a reassignable static int.
 */
package io.bidmachine.rendering;

public abstract class LayoutResIds {
    public static int webViewLayoutId = 2131558625;
}
