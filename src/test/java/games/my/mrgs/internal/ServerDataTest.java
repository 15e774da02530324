package games.my.mrgs.internal;

import com.britebex.tacticool.androidtacticoolhelper.MrgsHost;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ServerDataTest extends MrgsTestBase {

    /**
     * Job 3: after a user logs in, the user's server data and the promo banners reach the delegate
     * on the main looper (the delegate checks the thread). A PromoBanners reply without banners
     * leaves the upload channel working.
     */
    @Test
    public void serverDataAndPromoBannersReachTheDelegate() throws Exception {
        backend.putServerData("player-7", new JSONObject().put("clan", "Wolves").put("level", 12));
        int banners = MrgsHost.promoBanners.size();
        int data = MrgsHost.serverData.size();
        int mark = backend.received.size();

        MRGSUsers.getInstance().setUserId("player-7");
        await("server data", () -> MrgsHost.serverData.size() > data);
        MRGSMap client = MrgsHost.serverData.get(MrgsHost.serverData.size() - 1);
        assertEquals("Wolves", client.get("clan"));
        assertEquals("player-7", client.get("userId"));
        await("PromoBanners answered", () -> !since(mark, "PromoBanners").isEmpty()
                && since(mark, "PromoBanners").get(0).status == 200);
        assertEquals("no banners, nothing delivered", banners, MrgsHost.promoBanners.size());

        backend.addPromoBanner(new JSONObject().put("id", "spring-sale").put("image", "banner.png"));
        MRGSUsers.getInstance().setUserId("player-7");
        await("promo banners", () -> MrgsHost.promoBanners.size() > banners);
        MRGSList list = (MRGSList) MrgsHost.promoBanners.get(banners).get("banners");
        assertEquals("spring-sale", ((MRGSMap) list.get(0)).get("id"));
    }
}
