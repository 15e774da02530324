/*
 * Turns the upload manager's result for a delete-profile request into an onRequestAccountDeletion
 * call on the listener. A successful upload is parsed and checked for an action, a response, an
 * error field and a ticket map. The ticket is then built with MyGamesSupportTicketImpl.from and
 * passed with a null error. Every failure passes a null ticket with an MRGSError: UNKNOWN_ERROR
 * for a bad body, and NETWORK_ERROR for a failed upload.
 */
package games.my.mrgs.support.internal.api;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportTicket;
import games.my.mrgs.support.internal.MyGamesSupportTicketImpl;
import games.my.mrgs.utils.MRGSJson;

import storage.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeleteProfileHandler implements MRGSTransferManager.UploadCallback {

    public static final String ACTION_REMOTE = "support_deleteProfile";
    public static final String ACTION_LOCALE = "deleteProfile";

    private static final String KEY_ACTION = "action";
    private static final String KEY_RESPONSE = "response";
    private static final String KEY_RESPONSE_ERROR = "error";
    private static final String KEY_RESPONSE_TICKET = "ticket";

    @NonNull
    public final SupportApiResultListener resultListener;

    public DeleteProfileHandler(@NonNull final SupportApiResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @Override
    public void uploadFinished(final String body, final MRGSMap data) {
        // The body parameter holds the raw response text. If it cannot be parsed or has no action,
        // the method returns without calling the listener.
        final MRGSMap dataJson = MRGSJson.mapWithString(body);
        if (dataJson == null || dataJson.valueForKey(KEY_ACTION) == null) {
            return;
        }

        final MRGSMap jsonResponse = (MRGSMap) dataJson.get(KEY_RESPONSE);
        // A null or empty response map is reported as UNKNOWN_ERROR.
        if (jsonResponse == null || jsonResponse.isEmpty()) {
            onFailure(MRGSMyGamesSupport.UNKNOWN_ERROR, "response is null");
            return;
        }

        if (jsonResponse.containsKey(KEY_RESPONSE_ERROR)) {
            final String errorText = (String) jsonResponse.get(KEY_RESPONSE_ERROR);
            // If the server's error text is null or empty, the message becomes "Unknown error.".
            final String message = (StringUtils.isEmpty(errorText)) ? "Unknown error." : errorText;
            onFailure(MRGSMyGamesSupport.UNKNOWN_ERROR, message);
            return;
        }

        // The ticket must be a map; any other type throws a ClassCastException rather than
        // reaching onFailure.
        final MRGSMap jsonTicket = (MRGSMap) jsonResponse.get(KEY_RESPONSE_TICKET);
        if (jsonTicket == null || jsonTicket.isEmpty()) {
            onFailure(MRGSMyGamesSupport.UNKNOWN_ERROR, "response is empty");
            return;
        }
        try {
            // If id, mask, dateline or cancel_to is missing, from throws JSONException, which is
            // reported below with the exception text.
            final MRGSMyGamesSupportTicket ticket = MyGamesSupportTicketImpl.from(new JSONObject(jsonTicket));
            MRGSLog.d("MRGSMyGamesSupport#deleteProfile - ticket was created: " + ticket);
            resultListener.onRequestAccountDeletion(ticket, null);
        } catch (JSONException e) {
            onFailure(MRGSMyGamesSupport.UNKNOWN_ERROR, "Could not parse json: " + e);
        }
    }

    @Override
    public void uploadFailed(final MRGSMap data, final String error, final MRGSMap request) {
        // The server's error text goes only to the debug log; the listener gets a generic network
        // error.
        MRGSLog.d("MRGSMyGamesSupport#deleteProfile failed: " + error);
        final MRGSError failure = new MRGSError(MRGSMyGamesSupport.NETWORK_ERROR, "Request error.");
        resultListener.onRequestAccountDeletion(null, failure);
    }

    private void onFailure(final int code, final String message) {
        MRGSLog.d("MRGSMyGamesSupport#deleteProfile failed: " + message);
        final MRGSError failure = new MRGSError(code, message);
        resultListener.onRequestAccountDeletion(null, failure);
    }
}
