/*
 * Implementation whose enablePaidRevenueListener ignores its argument and only writes a debug log
 * entry under the MRGService tag.
 */
package games.my.mrgs.applovin.internal;

import android.util.Log;

import games.my.mrgs.applovin.MRGSAppLovin;

public final class NotInitializedAppLovin extends MRGSAppLovin {

    @Override
    public final void enablePaidRevenueListener(boolean value) {
        Log.d("MRGService", "[MRGSAppLovin] # enablePaidRevenueListener failed, case: MRGSAppLovin wasn't initialized.");
    }
}
