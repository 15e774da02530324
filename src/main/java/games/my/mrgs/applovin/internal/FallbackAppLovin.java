/*
 * Forwards each enablePaidRevenueListener call to a public, reassignable delegate that starts as
 * NotInitializedAppLovin, so by default calls only log.
 */
package games.my.mrgs.applovin.internal;

import games.my.mrgs.applovin.MRGSAppLovin;

public final class FallbackAppLovin extends MRGSAppLovin {

    public MRGSAppLovin delegate;

    public FallbackAppLovin() {
        delegate = new NotInitializedAppLovin();
    }

    @Override
    public final void enablePaidRevenueListener(boolean value) {
        delegate.enablePaidRevenueListener(value);
    }
}
