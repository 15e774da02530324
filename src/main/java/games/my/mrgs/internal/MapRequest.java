package games.my.mrgs.internal;

import games.my.mrgs.MRGSMap;

/**
 * Builder of an action request: the action and query values (GET), the posted data (POST) and the
 * transfer flags (SENDING_PARAMS).
 */
public class MapRequest {
    protected final MRGSMap mGet = new MRGSMap();
    protected final MRGSMap mPost = new MRGSMap();
    protected final MRGSMap mSendingParams = new MRGSMap();

    public MRGSMap build() {
        MRGSMap request = new MRGSMap();
        request.put("GET", mGet);
        request.put("POST", mPost);
        request.put("SENDING_PARAMS", mSendingParams);
        return request;
    }
}
