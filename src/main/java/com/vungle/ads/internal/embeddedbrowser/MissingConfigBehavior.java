/*
 * Resolution that resolveClickBehaviorAt returns, as INSTANCE, when a config entry parses to no
 * StoreConfig.
 */
package com.vungle.ads.internal.embeddedbrowser;

public final class MissingConfigBehavior extends Resolution {
    public static final MissingConfigBehavior INSTANCE = new MissingConfigBehavior();

    public MissingConfigBehavior() {
        super(0);
    }
}
