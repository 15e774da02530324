package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.MRGSAdvert;

/**
 * Creates adverts and registers each with the module, whose upload results find it by its index
 * (the advertisingid of its requests). get returns the first advert, made on demand.
 */
public final class AdvertImplProvider {
    private AdvertImplProvider() {
    }

    public static synchronized MRGSAdvert create(boolean onlyVideo) {
        MRGSAdvertisingModule module = MRGSAdvertisingModule.getInstance();
        MRGSAdvertImpl advert = new MRGSAdvertImpl(MRGService.getAppContext(), onlyVideo, module.getAdvertCount());
        module.addAdvert(advert);
        return advert;
    }

    public static synchronized MRGSAdvert get() {
        MRGSAdvertisingModule module = MRGSAdvertisingModule.getInstance();
        return module.getAdvertCount() > 0 ? module.getAdvert(0) : create(false);
    }
}
