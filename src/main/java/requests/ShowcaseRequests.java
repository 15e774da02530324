package requests;

import games.my.mrgs.MRGSMap;

/**
 * Requests of the showcase's event channel (action ShowcaseEvent); create reports a shown group.
 */
public final class ShowcaseRequests {
    private ShowcaseRequests() {
    }

    public static MRGSMap create(String rollerId) {
        return event("shown", new MRGSMap("roller_id", rollerId));
    }

    public static MRGSMap event(String event, MRGSMap post) {
        post.put("event", event);
        return request("ShowcaseEvent", post);
    }

    static MRGSMap request(String action, MRGSMap post) {
        MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap("action", action));
        request.put("POST", post);
        request.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", true));
        return request;
    }
}
