package games.my.mrgs;

import games.my.mrgs.internal.MRGSTransferManager;

/**
 * Asks the server for the game's server data and promo banners. The replies reach the delegate
 * given to MRGService.service on the main thread.
 */
public final class MRGSServerData {
    private static final MRGSServerData instance = new MRGSServerData();
    private volatile boolean enabled;

    private MRGSServerData() {
    }

    public static MRGSServerData getInstance() {
        return instance;
    }

    /**
     * Called at start when a delegate is set; loads the data at once.
     */
    public void enable() {
        enabled = true;
        loadData();
    }

    /**
     * Sends the ServerData and PromoBanners actions; does nothing until enabled.
     */
    public void loadData() {
        if (!enabled) {
            MRGSLog.d("MRGSServerData is disabled: no delegate was given to MRGService.service");
            return;
        }
        MRGSTransferManager.send(request("ServerData"));
        MRGSTransferManager.send(request("PromoBanners"));
    }

    private static MRGSMap request(String action) {
        MRGSMap post = new MRGSMap();
        String userId = MRGSUsers.getInstance().getCurrentUserId();
        if (userId != null) {
            post.put("userId", userId);
        }
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", action));
        request.put("POST", post);
        request.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", true));
        return request;
    }

    public interface MRGSServerDataDelegate {
        void loadServerDataDidFinished(MRGSMap serverData);

        void loadPromoBannersDidFinished(MRGSMap promoBanners);
    }
}
