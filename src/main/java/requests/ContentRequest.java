package requests;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.showcase.internal.history.HistorySnapshot;

/**
 * Asks for the showcase's current campaign group (action ShowcaseContent), with the show history.
 */
public final class ContentRequest {
    private ContentRequest() {
    }

    public static MRGSMap create(String testDevice, HistorySnapshot history) {
        MRGSMap post = new MRGSMap();
        if (testDevice != null) {
            post.put("testDevice", testDevice);
        }
        if (history != null) {
            post.put("history", history.toMap());
        }
        return ShowcaseRequests.request("ShowcaseContent", post);
    }
}
