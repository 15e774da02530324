/*
 * Subtype of ClickBehavior with no fields of its own; INSTANCE lets callers share one object.
 */
package com.vungle.ads.internal.embeddedbrowser;

public final class ExternalBrowserBehavior extends ClickBehavior {
    public static final ExternalBrowserBehavior INSTANCE = new ExternalBrowserBehavior();

    public ExternalBrowserBehavior() {
        super(0);
    }
}
