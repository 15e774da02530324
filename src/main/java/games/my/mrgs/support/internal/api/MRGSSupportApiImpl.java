/*
 * Builds JSON POST requests for the two profile operations, using URLs the ApiUrlProvider gives
 * for this app id, and puts them on UploadQueue. Nothing here waits for or reads a response.
 * Results are matched by the action name placed under "GET" and reach the handlers that module
 * init registered as upload listeners.
 */
package games.my.mrgs.support.internal.api;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.UploadQueue;
import games.my.mrgs.internal.ApiUrlProvider;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.Request;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MRGSSupportApiImpl implements MRGSSupportApi {

    @NonNull
    private final String appId;
    @NonNull
    private final ApiUrlProvider host;


    public MRGSSupportApiImpl(@NonNull final String appId, @NonNull final ApiUrlProvider host) {
        this.appId = appId;
        this.host = host;
    }

    @Override
    public void deleteProfile(@NonNull final String userId, @NonNull final String deviceId) {
        final Map<String, Object> fields = new HashMap<>();
        fields.put("userId", userId);
        fields.put("deviceId", deviceId);
        // The action name lets a failed upload reach DeleteProfileHandler.
        fields.put("GET", Collections.singletonMap("action", DeleteProfileHandler.ACTION_LOCALE));

        // The body looks like {"userId":"u1","deviceId":"d1","GET":{"action":"deleteProfile"}};
        // key order in the JSON text is not fixed.
        final Request request = new Request.Builder()
                .url(host.deleteProfile(appId))
                .post(Request.RequestBody.create(MediaType.APPLICATION_JSON, new JSONObject(fields).toString()))
                .build();

        // This call only enqueues the request, so deleteProfile returns before any network work is
        // done.
        UploadQueue.enqueue(request);
    }

    @Override
    public void cancelProfileDeletion(@NonNull final String userId, final long ticketId) {
        final Map<String, Object> fields = new HashMap<>();
        fields.put("userId", userId);
        // The id is stored as a number in the body, which is where
        // CancelProfileDeletionHandler.findTicketId reads it back as a Number.
        fields.put("ticketId", ticketId);
        // The local action name links this request to CancelProfileDeletionHandler, in the same
        // way as for deleteProfile.
        fields.put("GET", Collections.singletonMap("action", CancelProfileDeletionHandler.ACTION_LOCALE));

        final Request request = new Request.Builder()
                .url(host.getCancelProfileDeletionUrl(appId))
                .post(Request.RequestBody.create(MediaType.APPLICATION_JSON, new JSONObject(fields).toString()))
                .build();

        UploadQueue.enqueue(request);
    }
}
