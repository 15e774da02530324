package app.device;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.api.Request;
import games.my.mrgs.utils.MRGSJson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Reads a queued request back as a map: "url", and "params", the action request it was built from
 * (GET/POST/SENDING_PARAMS) or, for other requests, their JSON object body (empty when there is
 * none).
 */
public final class RequestMapper {
    private RequestMapper() {
    }

    public static MRGSMap toMap(Request request) {
        MRGSMap map = new MRGSMap();
        map.put("url", request.getUrl().toString());
        MRGSMap params = null;
        if (request.getBody() != null) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                request.getBody().writeTo(body);
                String text = body.toString("UTF-8").trim();
                if (text.startsWith("{")) {
                    params = MRGSJson.mapWithString(text);
                }
            } catch (IOException ignored) {
            }
        }
        map.put("params", params != null ? params : new MRGSMap());
        return map;
    }
}
