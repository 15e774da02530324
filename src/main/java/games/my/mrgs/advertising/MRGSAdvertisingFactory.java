/*
 * Non-instantiable static facade whose two methods delegate to AdvertImplProvider: one passes the
 * video-only flag to create, the other returns what get supplies.
 */
package games.my.mrgs.advertising;

import androidx.annotation.NonNull;

import games.my.mrgs.advertising.internal.AdvertImplProvider;

public final class MRGSAdvertisingFactory {

    private MRGSAdvertisingFactory() {
    }

    @NonNull
    public static MRGSAdvert createMRGSAdvertising(boolean onlyVideo) {
        return AdvertImplProvider.create(onlyVideo);
    }

    @NonNull
    public static MRGSAdvert getMRGSAdvertising() {
        return AdvertImplProvider.get();
    }
}
