/*
 * Subtype of ClickBehavior with no fields of its own; INSTANCE lets callers share one object.
 */
package com.vungle.ads.internal.embeddedbrowser;

public final class InternalBrowserBehavior extends ClickBehavior {
    public static final InternalBrowserBehavior INSTANCE = new InternalBrowserBehavior();

    public InternalBrowserBehavior() {
        super(0);
    }
}
